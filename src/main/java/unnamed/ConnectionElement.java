package unnamed;

import kotlin.jvm.internal.Intrinsics;

/**
 * Context element that acts as a one-element context, passing lookup, removal and combination to
 * ContextElements.
 */
public final class ConnectionElement implements ContextElement {
    public final ContextKey key;
    public final ConnectionWrapper connectionWrapper;

    public ConnectionElement(ContextKey key, ConnectionWrapper connectionWrapper) {
        // Only the wrapper is checked for null; key is stored as given, even null.
        Intrinsics.checkNotNull(connectionWrapper, "connectionWrapper");
        this.key = key;
        this.connectionWrapper = connectionWrapper;
    }

    @Override
    public final Object fold(Object initial, BinaryFunction operation) {
        // Folding one element applies the operation once, to the initial value and this element.
        return operation.invoke(initial, this);
    }

    @Override
    public final ExecutionContext minusKey(ContextKey key) {
        return ContextElements.minusKey(this, key);
    }

    @Override
    public final ExecutionContext plus(ExecutionContext context) {
        return ContextElements.plus(this, context);
    }

    @Override
    public final ContextElement get(ContextKey key) {
        return ContextElements.get(this, key);
    }

    @Override
    public final ContextKey getKey() {
        return key;
    }
}
