/*
 * Maps scheduler names to coroutine dispatchers: ui and mainThread both give the immediate main
 * dispatcher, and io gives Dispatchers.IO.
 */
package unnamed

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/** The threads streams are moved to. */
object AppSchedulers {
    @JvmStatic
    fun ui(): CoroutineDispatcher = Dispatchers.Main.immediate

    @JvmStatic
    fun mainThread(): CoroutineDispatcher = ui()

    @JvmStatic
    fun io(): CoroutineDispatcher = Dispatchers.IO
}

typealias SchedulerProvider = AppSchedulers
