/*
 * Shows a quick-menu list as a suspend block that takes a coroutine scope. The list view gets the
 * items as text and is shown only when there are items, and the button that opened it is marked
 * active.
 */
package unnamed

import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import com.telvovia.stb.emu.core.ui.impl.ActivityQuickMenu
import com.telvovia.stb.emu.core.ui.impl.QuickMenuButton
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/** Shows the items in the quick menu's dynamic list, opened from parentButton (run on the main thread). */
class ShowDynamicItemsBlock(
    private val items: List<*>,
    private val listView: ListView,
    private val menu: ActivityQuickMenu,
    private val parentButton: QuickMenuButton,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<Any?>?
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        // Each item's toString becomes its row text, so a null item shows as "null".
        listView.adapter = ArrayAdapter(listView.context, android.R.layout.simple_list_item_1, items.map { it.toString() })
        listView.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
        parentButton.isActivated = true
        return menu
    }
}
