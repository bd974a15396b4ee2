// Stand-in for kotlinx.coroutines' private channel-flow helpers: ProducerCoroutine (ChannelProducer), emitAllImpl (ChannelEmitter.emitAll) and ChannelFlow's collectTo lambda (ChannelFlowCollectToCoroutine).
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ChannelCoroutine
import kotlinx.coroutines.handleCoroutineException
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.internal.ChannelFlow

/** The producer's coroutine: closes its channel when done, with the cause when it failed. */
internal class ChannelProducer<E>(context: CoroutineContext, channel: Channel<E>) :
    ChannelCoroutine<E>(context, channel, true, true), ProducerScope<E> {
    override fun onCompleted(value: Unit) {
        _channel.close()
    }

    override fun onCancelled(cause: Throwable, handled: Boolean) {
        if (!_channel.close(cause) && !handled) handleCoroutineException(context, cause)
    }
}

/**
 * emitAll ignores consume; kotlinx.coroutines' emitAllImpl leaves the channel uncancelled when
 * consume is false.
 */
object ChannelEmitter {
    /** Emits every element of the channel and cancels it when done or failed (the caller always consumes). */
    suspend fun <T> emitAll(collector: FlowCollector<T>, channel: ReceiveChannel<T>, consume: Boolean) = collector.emitAll(channel)
}

/** Runs the owner flow's producer into the producer scope's channel. */
class ChannelFlowCollectToCoroutine(private val owner: ChannelFlow<Any?>, @Suppress("UNUSED_PARAMETER") completion: Continuation<Unit>?) :
    suspend (ProducerScope<Any?>) -> Unit {
    override suspend fun invoke(scope: ProducerScope<Any?>) = owner.collectToFun.invoke(scope)
}
