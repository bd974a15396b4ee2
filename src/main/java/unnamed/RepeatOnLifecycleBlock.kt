/*
 * Suspends the caller while a RepeatOnLifecycleObserver restarts and cancels block as the
 * lifecycle moves. run returns at once if the lifecycle is already destroyed. Otherwise it
 * registers the observer with the start and cancel events, a shared job reference, a mutex and the
 * suspended continuation.
 */
package unnamed

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlin.jvm.internal.Ref

/*
 * Creates a coroutine and repeats it every time the Lifecycle is in
 * the specified state. The coroutine is destroyed when the Lifecycle is destroyed.
 */
class RepeatOnLifecycleBlock(
    private val lifecycle: Lifecycle,
    private val state: Lifecycle.State,
    private val scope: CoroutineScope,
    private val block: suspend CoroutineScope.() -> Unit
) {

    suspend fun run() {
        if (lifecycle.currentState == Lifecycle.State.DESTROYED) {
            return
        }
        val job = Ref.ObjectRef<Job?>()
        // Kept outside the suspension so the finally block can unregister it.
        var observer: LifecycleObserver? = null
        try {
            suspendCancellableCoroutine<Unit> { continuation ->
                val startEvent = when (state) {
                    Lifecycle.State.CREATED -> Lifecycle.Event.ON_CREATE
                    Lifecycle.State.STARTED -> Lifecycle.Event.ON_START
                    Lifecycle.State.RESUMED -> Lifecycle.Event.ON_RESUME
                    else -> null
                }
                // The event that leaves the state, e.g. STARTED gives ON_STOP and RESUMED gives
                // ON_PAUSE.
                val cancelEvent = Lifecycle.Event.downFrom(state)
                val mutex = Mutex()
                val newObserver = RepeatOnLifecycleObserver(
                    startEvent,
                    job,
                    scope,
                    cancelEvent,
                    continuation,
                    mutex,
                    block
                )
                observer = newObserver
                lifecycle.addObserver(newObserver)
            }
        } finally {
            // Runs on cancellation too, so any job left in the shared reference stops and the
            // observer is removed.
            job.element?.cancel(null)
            observer?.let { lifecycle.removeObserver(it) }
        }
    }
}
