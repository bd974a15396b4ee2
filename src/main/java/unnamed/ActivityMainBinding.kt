/*
 * Exposes the main screen's views as typed fields, each looked up by id in a root view when the
 * binding is constructed. PartBinding is a data binding with no bound variables: it observes no
 * fields and has nothing to execute, so a subclass only resolves its views once.
 */
package unnamed

import android.view.View
import android.widget.FrameLayout
import android.widget.ListView
import androidx.databinding.ViewDataBinding
import androidx.drawerlayout.widget.DrawerLayout
import com.omnotv.app.omno.globe.R

/** A binding of a part of a layout, by its root view. */
open class PartBinding(root: View) : ViewDataBinding(root, 0) {
    /**
     * No observable field is ever tracked, so no change can ask for a rebind.
     */
    override fun onFieldChange(localFieldId: Int, sender: Any?, propertyId: Int) = false
    override fun executeBindings() {}
}

/** The web views' part of the main screen. */
class ViewPagerContentBinding(root: View) : PartBinding(root) {
    val webViewParent: FrameLayout = root.findViewById(R.id.web_view_parent)
}

/** Binding of activity_main. */
class ActivityMainBinding(root: View) : PartBinding(root) {
    val drawerLayout: DrawerLayout = root.findViewById(R.id.drawer_layout)
    val toolbar: MainToolbar = root.findViewById(R.id.toolbar)
    val toolbarContainer = PartBinding(root.findViewById(R.id.toolbar_container))
    val viewPagerContent = ViewPagerContentBinding(root.findViewById(R.id.view_pager_content))
    val overlayParent: FrameLayout = root.findViewById(R.id.overlay_parent)
    val layoutMainList: ListView = root.findViewById(R.id.layout_main_list)
}
