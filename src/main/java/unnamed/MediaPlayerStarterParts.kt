/*
 * Adapts the push-style StatePublisher into a coroutine flow for a MediaPlayerStarter. The
 * producer subscribes an observer that forwards items into the channel, then suspends until the
 * channel closes. The collector hands each item to the owner's onPlayerState, one at a time.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.FlowCollector

/** Who runs a MediaPlayerStarter: it has the helper and hears each player state. */
interface MediaPlayerStarterOwner {
    val mediaPlayerHelper: Any
    suspend fun onPlayerState(state: Any?)
}

/** Sends every item of the publisher into the flow until the collector stops. */
class MediaPlayerStateProducer(
    private val publisher: StatePublisher<Any?>,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<Unit>?,
) : suspend (ProducerScope<Any?>) -> Unit {
    override suspend fun invoke(scope: ProducerScope<Any?>) {
        val observer = object : StreamObserver<Any?>, Disposable {
            override var isDisposed = false
            override fun dispose() { isDisposed = true }
            // trySend never suspends; if the channel cannot take the item right away it is
            // dropped.
            override fun onNext(value: Any?) { scope.trySend(value) }
            // An error closes the flow with that error, so the collector sees it as an exception;
            // completion closes it normally.
            override fun onError(error: Throwable) { scope.close(error) }
            override fun onComplete() { scope.close() }
        }
        publisher.subscribe(observer)
        // Keeps the producer alive until the channel is closed or the collecting coroutine is
        // cancelled, then marks the observer disposed.
        scope.awaitClose { observer.dispose() }
    }
}

/** Hands each state to the owner. */
class MediaPlayerStateCollector(
    private val owner: MediaPlayerStarterOwner,
    selector: Int,
) : FlowCollector<Any?> {
    /**
     * Emission suspends until the owner has handled the state, so states reach it in order.
     */
    override suspend fun emit(value: Any?) = owner.onPlayerState(value)
}
