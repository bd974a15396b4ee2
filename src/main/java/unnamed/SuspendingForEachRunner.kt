package unnamed

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Runs a snapshot of the callbacks; the first failure is rethrown with later ones suppressed.
suspend fun suspendingForEachRunner(callbacks: List<suspend () -> Unit>, lock: Mutex): Unit {
    // Copy under the lock, so callbacks run without holding it and later list changes do not
    // affect this run.
    val list = ArrayList<suspend () -> Unit>()
    lock.withLock {
        list.addAll(callbacks)
    }
    var err: Throwable? = null
    // Every callback runs, even after an earlier one has failed.
    list.forEach {
        try {
            it()
        } catch (th: Throwable) {
            if (err == null) {
                err = th
            } else {
                err!!.addSuppressed(th)
            }
        }
    }
    err?.let { throw it }
}
