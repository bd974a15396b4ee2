/*
 * Fills the quick menu's dynamic list: the supplier runs in the caller's context, then the items
 * are shown on the main dispatcher.
 */
package unnamed

import com.telvovia.stb.emu.core.ui.impl.ActivityQuickMenu
import com.telvovia.stb.emu.core.ui.impl.QuickMenuButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class QuickMenuDynamicListCoroutine(
    private val itemSupplier: suspend () -> Any?,
    private val menu: ActivityQuickMenu,
    private val parentButton: QuickMenuButton
) {

    suspend operator fun invoke() {

        val binding = menu.binding

        val listView = binding.dynamicList
        // The result must be a List; anything else, null included, throws here before the UI block
        // runs.
        val dynamicItems = itemSupplier() as List<*>

        // The block is a compiled suspend lambda; the cast lets withContext run it
        withContext(
            Dispatchers.Main,
            ShowDynamicItemsBlock(
                dynamicItems,
                listView,
                menu,
                parentButton,
                null
            ) as (suspend CoroutineScope.() -> Any?)
        )
    }
}
