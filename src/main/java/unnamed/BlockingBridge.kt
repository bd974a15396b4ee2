package unnamed

import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

// Starts the block undispatched on the caller's dispatcher and blocks on that
// dispatcher until it completes, waiting again if the thread gets interrupted.
@OptIn(DelicateCoroutinesApi::class, ExperimentalCoroutinesApi::class)
suspend fun <T> blockingBridge(block: suspend CoroutineScope.() -> T): T = coroutineScope {
    // Throws if the context has no dispatcher.
    val dispatcher = coroutineContext[ContinuationInterceptor]!!
    val result = CompletableDeferred<T>()
    // Launched in GlobalScope, so a failing block does not cancel this scope; its error is kept in
    // result instead.
    GlobalScope.launch(dispatcher, CoroutineStart.UNDISPATCHED) {
        try {
            result.complete(block())
        } catch (e: Throwable) {
            result.completeExceptionally(e)
        }
    }
    // The loop ends only once result completes; getCompleted then returns the value or rethrows
    // the error.
    while (!result.isCompleted) {
        try {
            return@coroutineScope runBlocking(dispatcher) { result.await() }
        } catch (e: InterruptedException) {
            // interrupted while waiting, wait again
        }
    }
    result.getCompleted()
}
