/*
 * A small push-stream set built on coroutine dispatchers. Stream adds subscribeOn and observeOn
 * wrappers that move work onto a dispatcher through exec. StatePublisher is a subject that passes
 * each signal it is fed to all of its observers. Observers that are also Disposable are dropped by
 * a publisher once disposed, and observeOn's wrapper forwards isDisposed and dispose so that this
 * pruning still works through it.
 */
package unnamed

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineDispatcher
import kotlin.coroutines.EmptyCoroutineContext

/** Something that can be disposed once. */
interface Disposable {
    val isDisposed: Boolean
    fun dispose()
}

/** Receives the items, the error and the end of a stream. */
interface StreamObserver<in T> {
    fun onNext(value: T)
    /**
     * These are no-op defaults, so an observer only has to handle items.
     */
    fun onError(error: Throwable) {}
    fun onComplete() {}
}

/** A push stream: each item reaches the observers that subscribed. */
abstract class Stream<T> {
    abstract fun subscribe(observer: StreamObserver<T>)

    /** Subscribes on [scheduler]'s thread. */
    fun subscribeOn(scheduler: CoroutineDispatcher): Stream<T> {
        val source = this
        return object : Stream<T>() {
            /**
             * Only the subscribe call moves to the scheduler; items still arrive on whatever
             * thread the source sends them from.
             */
            override fun subscribe(observer: StreamObserver<T>) = scheduler.exec { source.subscribe(observer) }
        }
    }

    /** Delivers items, error and end on [scheduler]'s thread. */
    fun observeOn(scheduler: CoroutineDispatcher): Stream<T> {
        val source = this
        return object : Stream<T>() {
            override fun subscribe(observer: StreamObserver<T>) = source.subscribe(object : StreamObserver<T>, Disposable {
                override val isDisposed get() = (observer as? Disposable)?.isDisposed == true
                override fun dispose() { (observer as? Disposable)?.dispose() }
                override fun onNext(value: T) = scheduler.exec { observer.onNext(value) }
                override fun onError(error: Throwable) = scheduler.exec { observer.onError(error) }
                override fun onComplete() = scheduler.exec { observer.onComplete() }
            })
        }
    }
}

/** Runs [block] at once when already on the dispatcher's thread, else posts it there. */
fun CoroutineDispatcher.exec(block: () -> Unit) {
    // Dispatchers.Unconfined, for example, needs no dispatch, so there the block runs inline on
    // the caller's thread.
    if (isDispatchNeeded(EmptyCoroutineContext)) dispatch(EmptyCoroutineContext, Runnable(block)) else block()
}

/**
 * A subject: what it is given (onNext/onError/onComplete) goes to every subscribed observer.
 * An observer is held once; disposed ones are dropped.
 */
class StatePublisher<T>(@Suppress("UNUSED_PARAMETER") unit: Unit = Unit) : Stream<T>(), StreamObserver<T> {
    private val observers = CopyOnWriteArrayList<StreamObserver<T>>()

    override fun subscribe(observer: StreamObserver<T>) {
        // addIfAbsent compares by equals, so subscribing the same observer twice still delivers
        // each signal to it once.
        observers.addIfAbsent(observer)
    }

    private fun each(block: (StreamObserver<T>) -> Unit) {
        // forEach walks a snapshot, so an observer disposed during this round still gets this
        // signal and is pruned on the next one.
        observers.removeAll { (it as? Disposable)?.isDisposed == true }
        observers.forEach(block)
    }

    override fun onNext(value: T) {
        each { it.onNext(value) }
    }

    /**
     * Neither call ends the publisher: observers stay subscribed and later onNext calls still
     * reach them.
     */
    override fun onError(error: Throwable) = each { it.onError(error) }

    override fun onComplete() = each { it.onComplete() }
}

/** An untyped publisher: `StatePublisher()`. */
fun StatePublisher(): StatePublisher<Any?> = StatePublisher<Any?>(Unit)
