/*
 * Launches a coroutine in the given scope for Java callers. Example: mask 0 with Dispatchers.IO
 * runs on IO, while mask 1 or a null context keeps the scope's own context. The start mode is
 * always the default.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** kotlinx.coroutines' launch as Java calls it: scope, context (unused when mask bit 1 is set), block, default mask. */
object CoroutineBuilders {
    @JvmStatic
    fun launch(scope: CoroutineScope, context: CoroutineContext?, block: suspend CoroutineScope.() -> Unit, mask: Int): Job =
        scope.launch(if (mask and 1 != 0 || context == null) EmptyCoroutineContext else context, block = block)
}
