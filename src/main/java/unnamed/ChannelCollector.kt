package unnamed

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicInteger

class ChannelCollector(
    private val dataStore: nw,
    private val transform: suspend (Any?) -> Any?
) {

    suspend fun collect(scope: CoroutineScope): Any? {
        val ack = CompletableDeferred<Any?>()
        // The state snapshot is taken before the update is queued, so it travels with the task.
        val currentState = dataStore.h.a()
        val update = ChannelTask(
            transform,
            ack,
            currentState,
            scope.coroutineContext
        )
        val actor = dataStore.l
        // trySend never suspends; a closed channel rethrows its close cause.
        val result = actor.c.trySend(update)
        if (result.isClosed) {
            throw result.exceptionOrNull() ?: ClosedSendChannelException("Channel was closed normally")
        }
        // Any other failure, such as a full buffer, throws IllegalStateException here.
        check(result.isSuccess)
        // Only the first pending message starts the consumer coroutine
        if ((actor.d.e as AtomicInteger).getAndIncrement() == 0) {
            actor.a.launch(block = KH0(actor, null) as suspend CoroutineScope.() -> Unit)
        }
        // Suspends until the consumer completes the ack.
        return ack.await()
    }
}
