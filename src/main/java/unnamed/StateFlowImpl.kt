@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package unnamed

import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.CancellableFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.internal.AbstractSharedFlow
import kotlinx.coroutines.flow.internal.ChannelFlowOperatorImpl
import kotlinx.coroutines.flow.internal.FusibleFlow
import kotlinx.coroutines.internal.Symbol
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Stores the current value in _state, with null kept as the NULL marker, so _state itself never
 * holds null.
 */
internal class StateFlowImpl<T>(
    initialState: Any
) : AbstractSharedFlow<StateFlowSlot>(), MutableStateFlow<T>, CancellableFlow<T>, FusibleFlow<T> {

    private val _state = atomic(initialState) // T | NULL

    /**
     * Even while idle. Odd while one updater notifies collectors; later updates add 2, so it stays
     * odd and differs from what the notifier recorded.
     */
    private var version = 0 // version number, odd when update is in progress

    @Suppress("UNCHECKED_CAST")
    public override var value: T
        get() = NULL.unbox<T>(_state.value)
        set(value) { updateState(null, value ?: NULL) }

    override fun createSlot() = StateFlowSlot()
    override fun createSlotArray(size: Int): Array<StateFlowSlot?> = arrayOfNulls(size)

    private fun updateState(expectedState: Any?, newState: Any): Boolean {
        var curSequence: Int
        var curSlots: Array<StateFlowSlot?>?
        var curState: Any?
        synchronized(this) {
            curState = _state.value
            // A non-null expectedState makes this a compare-and-set: on mismatch nothing changes
            // and false is returned.
            if (expectedState != null && curState != expectedState) return false // CAS support
            // Setting an equal value counts as success and wakes no collector.
            if (curState == newState) return true // Don't do anything if value is not changing, but CAS -> true
            _state.value = newState
            curSequence = version
            // Example: version 5 means a notifier is running; this update sets 7 and leaves the
            // new value for that notifier to deliver.
            if ((curSequence and 1) != 0) { // odd version: another update is already notifying the collectors
                version = curSequence + 2 // tell it that one more update happened
                return true // done
            }
            version = curSequence + 1 // make it odd to indicate an in-progress state
            curSlots = slots
        }
        // Here: version is odd, notify the collectors outside of the lock
        while (true) {
            // Runs outside the lock, so resumed collectors never run while this monitor is held.
            curSlots?.forEach { it?.makePending() }
            // Check version
            synchronized(this) {
                // Exit only when no update arrived since the previous pass, then make the version
                // even again.
                if (version == curSequence) { // nothing changed, we are done
                    version = curSequence + 1 // make it even again
                    return true // done
                }
                // reread everything for the next loop under the lock
                curSequence = version
                curSlots = slots
            }
        }
    }

    /**
     * Slot states: null means free, NONE idle, PENDING an undelivered update; anything else is a
     * suspended collector's continuation.
     */
    private fun StateFlowSlot.makePending() {
        val slotState: AtomicReference<Any?> = this.a
        while (true) {
            val state = slotState.get()
            if (state == null) return // slot is free -- nothing to notify
            if (state === PENDING) return // already pending, nothing to do
            if (state === NONE) {
                // mark as pending, retry if the state changed meanwhile
                if (slotState.compareAndSet(state, PENDING)) return
                continue
            }
            // a collector is suspended in this slot: wake it up
            if (slotState.compareAndSet(state, NONE)) {
                @Suppress("UNCHECKED_CAST")
                (state as CancellableContinuation<Unit>).resume(Unit)
                return
            }
        }
    }

    override suspend fun emit(value: T) {
        this.value = value
    }

    override val replayCache: List<T> get() = listOf(value)
    override fun tryEmit(value: T): Boolean { this.value = value; return true }
    override fun resetReplayCache() = throw UnsupportedOperationException("MutableStateFlow.resetReplayCache is not supported")
    override fun compareAndSet(expect: T, update: T): Boolean = updateState(expect ?: NULL, update ?: NULL)

    override suspend fun collect(collector: FlowCollector<T>): Nothing {
        val slot = allocateSlot()
        try {
            // Starting from null guarantees the current value is emitted before the first
            // suspension.
            var oldState: Any? = null // previously emitted T!! | NULL (null -- nothing emitted yet)
            // The loop is arranged so that it starts delivering current value without waiting first
            while (true) {
                val newState = _state.value
                // always check for cancellation
                coroutineContext.ensureActive()
                // Conflate value emissions using equality
                if (oldState == null || oldState != newState) {
                    collector.emit(NULL.unbox(newState))
                    oldState = newState
                }
                val slotState: AtomicReference<Any?> = slot.a
                // an update is already pending: deliver it without suspending
                if (slotState.getAndSet(NONE)!! === PENDING) continue
                // otherwise suspend until the next update marks the slot
                suspendCancellableCoroutine<Unit> { cont ->
                    if (!slotState.compareAndSet(NONE, cont)) {
                        // the slot became pending in the meantime
                        cont.resume(Unit)
                    }
                }
            }
        } finally {
            // Releases the slot on cancellation or a collector exception as well.
            freeSlot(slot)
        }
    }

    /**
     * Returns this flow when the requested buffering adds nothing to its conflation; any other
     * combination is wrapped in a channel operator.
     */
    override fun fuse(context: CoroutineContext, capacity: Int, onBufferOverflow: BufferOverflow): Flow<T> {
        // state flow is always conflated so additional conflation does not have any effect
        if (capacity in 0..1 || capacity == Channel.BUFFERED) {
            if (onBufferOverflow == BufferOverflow.DROP_OLDEST) return this
        }
        // -3 is the optional channel capacity
        if (capacity == Channel.RENDEZVOUS || capacity == -3) {
            if (onBufferOverflow == BufferOverflow.SUSPEND) return this
        }
        return ChannelFlowOperatorImpl(this, context, capacity, onBufferOverflow)
    }

    internal companion object {
        val NONE = Symbol("NONE")
        val PENDING = Symbol("PENDING")
        /**
         * Marker stored in place of a null value, since null in an expected state means no
         * comparison.
         */
        val NULL = Symbol("NULL")
    }
}
