/*
 * Ties the toolbar's navigation button to the start drawer. syncState sets the icon and a click
 * listener that opens or closes the drawer. As a drawer listener, it moves focus into the opened
 * menu so remote keys work there; onDrawerOpened runs only once this object is added to the
 * DrawerLayout as a listener.
 */
package unnamed

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout

/** The toolbar's navigation button opening and closing the side menu drawer. */
class DrawerToggle(
    activity: Activity,
    private val drawerLayout: DrawerLayout,
    private val toolbar: Toolbar,
) : DrawerLayout.SimpleDrawerListener() {
    val delegate = Delegate()

    inner class Delegate {
        /** Sets the navigation icon again (after a configuration change). */
        fun refresh() {
            toolbar.setNavigationIcon(android.R.drawable.ic_menu_sort_by_size)
        }
    }

    /** Brings the navigation button in line with the drawer and makes it toggle the drawer. */
    fun syncState() {
        delegate.refresh()
        toolbar.setNavigationOnClickListener {
            // The state is checked on each click, so a drawer opened by swiping closes on the next
            // press.
            if (drawerLayout.isDrawerOpen(Gravity.START)) drawerLayout.closeDrawer(Gravity.START)
            else drawerLayout.openDrawer(Gravity.START)
        }
    }

    /** The opened side menu takes the focus, so remote keys move in it. */
    override fun onDrawerOpened(drawerView: View) {
        drawerView.requestFocus()
    }
}
