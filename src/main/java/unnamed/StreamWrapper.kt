/*
 * Wraps each observer in one that filters or cuts the items. Its done flag also counts as
 * disposed, so a StatePublisher source drops the wrapper on its next signal.
 */
package unnamed

/**
 * An operator over [source] picked by [selector]: 0 keeps only the permission result of the local
 * portal's request (code 2); 1 takes the first item and then ends.
 */
class StreamWrapper<T>(private val source: Stream<T>, private val selector: Int) : Stream<T>() {
    override fun subscribe(observer: StreamObserver<T>) = source.subscribe(object : StreamObserver<T>, Disposable {
        private var done = false
        override val isDisposed get() = done || (observer as? Disposable)?.isDisposed == true
        override fun dispose() {
            done = true
        }

        override fun onNext(value: T) {
            if (isDisposed) return
            if (selector == 0) {
                if ((value as? PermissionResult)?.requestCode == 2) observer.onNext(value)
            } else {
                // done is set before forwarding, so an item sent back in while the observer
                // handles the first one is ignored.
                done = true
                observer.onNext(value)
                observer.onComplete()
            }
        }

        override fun onError(error: Throwable) = observer.onError(error)
        override fun onComplete() = observer.onComplete()
    })
}
