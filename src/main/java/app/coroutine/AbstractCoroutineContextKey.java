package app.coroutine;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * A skeletal implementation of the {@link CoroutineContext.Key} interface that is tied to a base key.
 *
 * @param baseKey A base key of the context
 * @param safeCast A safe cast implementation of an element
 * @see AbstractCoroutineContextElement
 */
public abstract class AbstractCoroutineContextKey implements CoroutineContext.Key {
    private final Function1 safeCast;
    private final CoroutineContext.Key topmostKey;
    public AbstractCoroutineContextKey(CoroutineContext.Key baseKey, Function1 safeCast) {
        Intrinsics.checkNotNullParameter(baseKey, "baseKey");
        Intrinsics.checkNotNullParameter(safeCast, "safeCast");
        this.safeCast = safeCast;
        // Chains are flattened to their root. If C is based on B and B is based on A, then C
        // stores A, not B.
        this.topmostKey = baseKey instanceof AbstractCoroutineContextKey ?
                ((AbstractCoroutineContextKey) baseKey).topmostKey : baseKey;
    }

    /**
     * Checks whether the given key is this key or its topmost base key.
     * @param key The key to check
     */
    public final boolean matches(CoroutineContext.Key key) {
        Intrinsics.checkNotNullParameter(key, "key");
        // Keys are compared by identity, not equals. A key built on C matches only itself and the
        // root A; the intermediate key B does not match.
        return key == this || topmostKey == key;
    }

    /**
     * Applies the safe cast implementation to the given element.
     */
    public final CoroutineContext.Element tryCast(CoroutineContext.Element element) {
        Intrinsics.checkNotNullParameter(element, "element");
        // Whatever safeCast returns is cast to Element. A null result passes through, and any
        // other type throws ClassCastException.
        return (CoroutineContext.Element) safeCast.invoke(element);
    }
}
