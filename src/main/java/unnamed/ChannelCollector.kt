/*
 * Hands a suspend transform to a cache's write actor and waits for the result. collect snapshots
 * the current cache state and bundles it with the transform, a fresh acknowledgement and the
 * caller's context into a ChannelTask. It then queues the task with trySend, which never suspends.
 */
package unnamed

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.launch

class ChannelCollector(
    private val dataStore: VersionedCache,
    private val transform: suspend (Any?) -> Any?
) {

    suspend fun collect(scope: CoroutineScope): Any? {
        val ack = CompletableDeferred<Any?>()
        val currentState = dataStore.cacheHolder.currentState()
        val update = ChannelTask(
            transform,
            ack,
            currentState,
            scope.coroutineContext
        )
        val actor = dataStore.writeActor
        val result = actor.messageQueue.trySend(update)
        if (result.isClosed) {
            // A closed queue rethrows its close cause, or a ClosedSendChannelException when it
            // closed without one.
            throw result.exceptionOrNull() ?: ClosedSendChannelException("Channel was closed normally")
        }
        check(result.isSuccess)
        // Only the first pending message starts the consumer coroutine
        if (actor.remainingMessages.getAndIncrement() == 0) {
            actor.scope.launch(block = SimpleActorConsumer(actor, null))
        }
        // The task's processor completes ack, and its value or exception becomes collect's result.
        return ack.await()
    }
}
