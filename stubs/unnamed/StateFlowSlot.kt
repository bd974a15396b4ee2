// Stand-in for kotlinx.coroutines' StateFlowSlot (its own casts its flow to kotlinx's StateFlowImpl): the collector slot of unnamed.StateFlowImpl, state in `a`.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.Continuation
import kotlinx.coroutines.flow.internal.AbstractSharedFlowSlot

/**
 * Unlike kotlinx.coroutines' slot, this stub lacks makePending, takePending and awaitPending, so
 * only allocating and freeing change `a`.
 */
internal class StateFlowSlot : AbstractSharedFlowSlot<StateFlowImpl<*>>() {
    /** null: free; StateFlowImpl.NONE: idle; PENDING: an update to deliver; else a waiting collector. */
    val a = AtomicReference<Any?>(null)

    override fun allocateLocked(flow: StateFlowImpl<*>): Boolean {
        if (a.get() != null) return false
        a.set(StateFlowImpl.NONE)
        return true
    }

    override fun freeLocked(flow: StateFlowImpl<*>): Array<Continuation<Unit>?> {
        a.set(null)
        return arrayOfNulls(0)
    }
}
