@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package unnamed

import androidx.lifecycle.Lifecycle

/** kotlinx's ChannelFlow (context, capacity, onBufferOverflow) under the name ChannelFlowCollectCoroutine uses. */
typealias ChannelOwner = kotlinx.coroutines.flow.internal.ChannelFlow<Any?>

/** Lifecycle.Event's companion: a = downFrom (the event that leaves the given state downwards). */
object R30 {
    @JvmStatic
    fun a(state: Lifecycle.State): Lifecycle.Event? = Lifecycle.Event.downFrom(state)
}
