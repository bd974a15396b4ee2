/*
 * Runs a ChannelFlow as a suspending block in a given scope. It builds a channel with the flow's
 * capacity and overflow policy, starts a producer coroutine that writes into it, then emits the
 * producer's items to the collector.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class, kotlinx.coroutines.ExperimentalCoroutinesApi::class)

package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.ChannelFlow
import kotlinx.coroutines.newCoroutineContext

class ChannelFlowCollectCoroutine(private val collector: FlowCollector<Any?>, private val owner: ChannelFlow<Any?>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // An optional channel's capacity is replaced with the buffered default before the channel is created
        val capacity = if (owner.capacity == Channel.OPTIONAL_CHANNEL) Channel.BUFFERED else owner.capacity
        val channel = Channel<Any?>(capacity, owner.onBufferOverflow)
        // The producer's context is the scope's context with the flow's own context added on top
        // of it.
        val producer = ChannelProducer(scope.newCoroutineContext(owner.context), channel)
        // ATOMIC start runs the producer body even if cancellation arrives before it is
        // dispatched.
        producer.start(CoroutineStart.ATOMIC, producer, ChannelFlowCollectToCoroutine(owner, null))
        ChannelEmitter.emitAll(collector, producer, true)
    }

}
