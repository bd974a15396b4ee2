/*
 * Polls a condition while advancing the Robolectric main looper in 20 ms steps, giving up after a
 * timeout.
 */
package unnamed

import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [cond] holds or [ms] have passed (work on other threads goes on meanwhile). */
fun until(ms: Long = 10_000, cond: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + ms
    while (!cond() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        // The real sleep lets background threads make progress.
        Thread.sleep(10)
    }
    return cond()
}
