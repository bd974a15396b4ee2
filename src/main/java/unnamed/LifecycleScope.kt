/*
 * Coroutine helpers for the menus. LifecycleScope forwards everything to the scope it wraps, and
 * SharedDispatcher sends every block to the IO pool.
 */
package unnamed

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext

/** An activity's lifecycle scope (LifecycleScopes.of), as the Java menu providers name it. */
class LifecycleScope(scope: CoroutineScope) : CoroutineScope by scope

/** The dispatcher the menus run their background work on: the shared IO pool. */
object SharedDispatcher : CoroutineDispatcher() {
    /**
     * Dispatch is never skipped, so even code already on an IO thread is queued onto the pool
     * again.
     */
    override fun dispatch(context: CoroutineContext, block: Runnable) = Dispatchers.IO.dispatch(context, block)
}
