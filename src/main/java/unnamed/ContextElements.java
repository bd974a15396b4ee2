package unnamed;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

/** Kotlin's CoroutineContext.Element default members (Element.DefaultImpls), answering ExecutionContext. */
public final class ContextElements {
    public static ContextElement get(ContextElement element, ContextKey key) {
        return (ContextElement) CoroutineContext.Element.DefaultImpls.get(element, key);
    }

    public static ExecutionContext minusKey(ContextElement element, ContextKey key) {
        return wrap(CoroutineContext.Element.DefaultImpls.minusKey(element, key));
    }

    public static ExecutionContext plus(ContextElement element, ExecutionContext context) {
        return wrap(plusContext(element, context));
    }

    public static CoroutineContext plusContext(CoroutineContext.Element element, CoroutineContext context) {
        return CoroutineContext.Element.DefaultImpls.plus(element, context);
    }

    private static ExecutionContext wrap(CoroutineContext context) {
        if (context instanceof ExecutionContext) return (ExecutionContext) context;
        return context == EmptyCoroutineContext.INSTANCE ? EmptyContext.INSTANCE : new CombinedExecutionContext(context);
    }
}
