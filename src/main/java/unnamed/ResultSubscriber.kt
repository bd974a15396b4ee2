/*
 * Adapts three callbacks to a StreamObserver that can be disposed. Items reach next until dispose.
 * The first error or completion disposes the observer before its callback runs, so at most one of
 * those callbacks fires. The objects and selector classes below supply default callbacks.
 */
package unnamed

import timber.log.Timber

/** Observer running the three callbacks until it is disposed; an error or the end disposes it. */
class ResultSubscriber(
    private val next: (Any?) -> Unit,
    private val error: (Throwable) -> Unit,
    private val complete: () -> Unit,
) : StreamObserver<Any?>, Disposable {
    /**
     * Volatile so that a dispose on one thread stops deliveries on another.
     */
    @Volatile
    override var isDisposed = false
        private set

    override fun dispose() {
        isDisposed = true
    }

    override fun onNext(value: Any?) {
        if (isDisposed) return
        try {
            next(value)
        } catch (e: Throwable) {
            // A throwing item callback ends the stream through onError, so error receives the
            // exception and later items are dropped.
            onError(e)
        }
    }

    override fun onError(error: Throwable) {
        if (isDisposed) return
        // Disposing first makes a reentrant onError or onComplete from inside the callback a
        // no-op.
        dispose()
        this.error(error)
    }

    override fun onComplete() {
        if (isDisposed) return
        dispose()
        complete()
    }
}

typealias CallbackObserver = ResultSubscriber

/** Default callbacks: an error nobody handles is logged; an empty action. */
object Callbacks {
    @JvmField
    val onErrorMissing: (Throwable) -> Unit = { Timber.e(it, "Stream error not handled") }

    @JvmField
    val emptyAction: () -> Unit = {}
}

object CallbackDefaults {
    @JvmField
    val ON_ERROR = Callbacks.onErrorMissing
}

/** An item callback picked by [selector]: 27 logs the player helper's events. */
class SimpleCallback(private val selector: Int) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        Timber.d("Event %d: %s", selector, value)
    }
}

/** An end callback picked by [selector]: 6 does nothing. */
class CallbackLambda(selector: Int) : () -> Unit {
    override fun invoke() {}
}
