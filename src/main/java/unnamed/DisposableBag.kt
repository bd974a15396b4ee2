/*
 * Collects subscriptions so that one call disposes them all. Both methods lock the bag, so an add
 * from another thread is not lost while it empties, and cleared items are not disposed twice.
 */
package unnamed

/** Holds disposables to dispose them all at once. */
class DisposableBag(capacity: Int) {
    private val items = ArrayList<Disposable>(capacity)

    @Synchronized
    fun add(disposable: Disposable) {
        items.add(disposable)
    }

    @Synchronized
    fun disposeAll() {
        items.forEach { it.dispose() }
        items.clear()
    }
}

object DisposableUtils {
    @JvmStatic
    fun dispose(disposable: Disposable?) {
        disposable?.dispose()
    }
}
