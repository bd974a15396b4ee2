/*
 * Holds the app-wide event publisher, together with an observer that logs each event for the main
 * activity until it is disposed or the activity is destroyed.
 */
package unnamed

import com.telvovia.stbemu.activities.MainActivity
import timber.log.Timber

/** App-wide events for the resumed main screen. */
object AppEvents {
    @JvmField
    val instance = StatePublisher()
}

/**
 * Handles app events for [activity] while it lives (selector 20: the main screen's resume
 * subscription); subscribing the same activity again replaces nothing and adds no copy.
 */
data class ResumeEventHandler(private val activity: MainActivity, private val selector: Int) : StreamObserver<Any?>, Disposable {
    private var disposed = false
    /**
     * This reports disposed once the activity is destroyed, even if dispose() was never called.
     */
    override val isDisposed get() = disposed || activity.isDestroyed

    override fun dispose() {
        disposed = true
    }

    override fun onNext(value: Any?) {
        Timber.d("App event %s", value)
    }
}
