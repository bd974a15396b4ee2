package unnamed

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/*
 * Kotlin's CoroutineContext under the names the Java of the first commit uses (Java has no
 * typealias): ExecutionContext = CoroutineContext, ContextKey = Key, ContextElement = Element,
 * BinaryFunction = the fold operation, ContextElements (Java) = Element's default members. An
 * element written against these names is a real coroutine context element.
 */
interface ExecutionContext : CoroutineContext

interface ContextKey<E : CoroutineContext.Element> : CoroutineContext.Key<E>

interface BinaryFunction : (Any?, Any?) -> Any?

interface ContextElement : CoroutineContext.Element, ExecutionContext {
    override val key: ContextKey<*>
    fun fold(initial: Any?, operation: BinaryFunction): Any?
    fun minusKey(key: ContextKey<*>): ExecutionContext
    fun plus(context: ExecutionContext): ExecutionContext
    fun get(key: ContextKey<*>): ContextElement?

    override fun <R> fold(initial: R, operation: (R, CoroutineContext.Element) -> R): R = operation(initial, this)

    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext =
        if (this.key == key) EmptyCoroutineContext else this

    @Suppress("UNCHECKED_CAST")
    override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? =
        if (this.key == key) this as E else null

    override fun plus(context: CoroutineContext): CoroutineContext = ContextElements.plusContext(this, context)
}

/** The empty context as an ExecutionContext. */
object EmptyContext : ExecutionContext, CoroutineContext by EmptyCoroutineContext

/** A context of several elements as an ExecutionContext. */
class CombinedExecutionContext(context: CoroutineContext) : ExecutionContext, CoroutineContext by context

/** The connection a ConnectionElement carries through a coroutine. */
class ConnectionWrapper(@JvmField val connection: Any?)
