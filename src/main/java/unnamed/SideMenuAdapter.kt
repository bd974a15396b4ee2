/*
 * Drives the main screen's side menu from one ENTRIES list. The adapter shows each entry's title,
 * and the click listener takes the entry at the clicked position from the same list, so the list's
 * order decides both. A click closes the drawer and then either starts the entry's activity for a
 * result or, for an entry without a target, reloads the portal or finishes the activity.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.drawerlayout.widget.DrawerLayout
import com.omnotv.app.omno.globe.R
import com.telvovia.stbemu.activities.AppSettings
import com.telvovia.stbemu.activities.MainActivity
import com.telvovia.stbemu.activities.SaveRestoreSettingsActivity
import com.telvovia.stbemu.keymap.KeymapActivity

/** The side menu's entries, each a title and what a click on it does. */
class SideMenuAdapter(context: Context, passwordUtils: PasswordUtils, config: ProfileStateProvider) :
    ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, ENTRIES.map { context.getString(it.title) }) {

    /** Opens [target] for a result with [requestCode]; without a target, 0 reloads the portal and 1 exits. */
    class Entry(val title: Int, val target: Class<*>?, val requestCode: Int)

    // Reordering the entries changes the screen and the clicks together. Settings and restore
    // share request code 1003.
    companion object {
        @JvmField
        val ENTRIES = listOf(
            Entry(R.string.side_menu_settings, AppSettings::class.java, 1003),
            Entry(R.string.side_menu_keymap, KeymapActivity::class.java, 1002),
            Entry(R.string.side_menu_restore, SaveRestoreSettingsActivity::class.java, 1003),
            Entry(R.string.side_menu_reload, null, 0),
            Entry(R.string.side_menu_exit, null, 1),
        )
    }
}

/** Side menu clicks of [activity] (selector 0): the drawer closes and the entry's action runs. */
class SideMenuClickListener(private val activity: MainActivity, selector: Int) : AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // When the layout has no drawer, the call is skipped and the entry's action still runs.
        activity.findViewById<DrawerLayout>(R.id.drawer_layout)?.closeDrawers()
        val entry = SideMenuAdapter.ENTRIES[position]
        when {
            entry.target != null -> activity.startActivityForResult(Intent(activity, entry.target), entry.requestCode)
            entry.requestCode == 0 -> AppComponentHolder.appComponent.portalManagerProvider.get().openPortal(null)
            else -> activity.finish()
        }
    }
}
