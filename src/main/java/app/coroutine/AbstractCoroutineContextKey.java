package app.coroutine;

import app.functions.UnaryFunction;

import app.internal.ParameterChecks;

/**
 * A skeletal implementation of the {@link CoroutineContext.Key} interface that is tied to a base key.
 *
 * @param baseKey A base key of the context
 * @param safeCast A safe cast implementation of an element
 * @see AbstractCoroutineContextElement
 */
public abstract class AbstractCoroutineContextKey implements CoroutineContext.Key {
    private final UnaryFunction safeCast;
    private final CoroutineContext.Key topmostKey;
    public AbstractCoroutineContextKey(CoroutineContext.Key baseKey, UnaryFunction safeCast) {
        ParameterChecks.checkNotNull(baseKey, "baseKey");
        ParameterChecks.checkNotNull(safeCast, "safeCast");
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
        ParameterChecks.checkNotNull(key, "key");
        // Keys are compared by identity, not equals. A key built on C matches only itself and the
        // root A; the intermediate key B does not match.
        return key == this || topmostKey == key;
    }

    /**
     * Applies the safe cast implementation to the given element.
     */
    public final CoroutineContext.Element2 tryCast(CoroutineContext.Element2 element) {
        ParameterChecks.checkNotNull(element, "element");
        // Whatever safeCast returns is cast to Element2. A null result passes through, and any
        // other type throws ClassCastException.
        return (CoroutineContext.Element2) safeCast.invoke(element);
    }
}
