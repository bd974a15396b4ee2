/*
 * Carries a non-null ConnectionWrapper inside a coroutine context under whatever key the
 * constructor receives, so code running in that context can fetch it by that key.
 */
package unnamed;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

/**
 * Context element that acts as a one-element context, passing lookup, removal and combination to
 * CoroutineContext.Element's default members.
 */
public final class ConnectionElement implements CoroutineContext.Element {
    /**
     * Not null-checked; getKey returns it, and the default get and minusKey compare requested keys
     * against it.
     */
    public final CoroutineContext.Key key;
    public final ConnectionWrapper connectionWrapper;

    public ConnectionElement(CoroutineContext.Key key, ConnectionWrapper connectionWrapper) {
        Intrinsics.checkNotNull(connectionWrapper, "connectionWrapper");
        this.key = key;
        this.connectionWrapper = connectionWrapper;
    }

    @Override
    public final <R> R fold(R initial, Function2<? super R, ? super CoroutineContext.Element, ? extends R> operation) {
        // As a single element, folding applies the operation exactly once, to the initial value
        // and this element.
        return operation.invoke(initial, this);
    }

    @Override
    public final CoroutineContext minusKey(CoroutineContext.Key<?> key) {
        return CoroutineContext.Element.DefaultImpls.minusKey(this, key);
    }

    @Override
    public final CoroutineContext plus(CoroutineContext context) {
        return CoroutineContext.Element.DefaultImpls.plus(this, context);
    }

    @Override
    public final <E extends CoroutineContext.Element> E get(CoroutineContext.Key<E> key) {
        return CoroutineContext.Element.DefaultImpls.get(this, key);
    }

    @Override
    public final CoroutineContext.Key getKey() {
        return key;
    }
}
