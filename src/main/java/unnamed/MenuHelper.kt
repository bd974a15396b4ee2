/*
 * Owns the toolbar's menu. Handing it a menu inflates main_menu into it, submenus are looked up by
 * item id, and clicks are only logged and left for the default handling. The lateinit fields must
 * be set before use; the menu setter in particular needs the activity.
 */
package unnamed

import android.app.Activity
import android.view.Menu
import android.view.MenuItem
import android.view.SubMenu
import android.widget.Toolbar
import com.omnotv.app.omno.globe.R
import timber.log.Timber

/** The toolbar menu: inflated when it is handed over, its submenus found by id, its clicks. */
class MenuHelper : Toolbar.OnMenuItemClickListener {
    lateinit var activity: Activity
    lateinit var webViewManager: WebViewManager
    lateinit var settingsRepository: SettingsRepository
    lateinit var passwordUtils: PasswordUtils

    var menu: Menu? = null
        set(value) {
            field = value
            // Each non-null menu handed over is inflated; setting null only clears the field.
            if (value != null) activity.menuInflater.inflate(R.menu.main_menu, value)
        }

    /**
     * Throws if no menu is set, the id is missing, or the item has no submenu.
     */
    fun findSubMenu(id: Int): SubMenu = menu!!.findItem(id).subMenu!!

    /** Items with a submenu open it; the chosen entries are handled by their action providers. */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        Timber.d("Menu item %s", item.title)
        // Returning false leaves the click unhandled here, so submenus and action providers still
        // act on it.
        return false
    }
}
