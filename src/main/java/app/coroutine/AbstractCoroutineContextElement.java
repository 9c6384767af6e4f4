package app.coroutine;

import app.functions.BinaryFunction;

import app.internal.ParameterChecks;

/**
 * A skeletal implementation of the {@link CoroutineContext.Element2} interface that is associated with a given key.
 */
public abstract class AbstractCoroutineContextElement implements CoroutineContext.Element2 {
    /**
     * Set once in the constructor and never null, so getKey always returns a non-null key.
     */
    private final CoroutineContext.Key key;

    public AbstractCoroutineContextElement(CoroutineContext.Key key) {
        ParameterChecks.checkNotNull(key, "key");
        this.key = key;
    }

    @Override
    public CoroutineContext minusKey(CoroutineContext.Key key) {
        // All context operations delegate to Element2.DefaultImpls, so a subclass needs only to
        // supply its key.
        return CoroutineContext.Element2.DefaultImpls.minusKey(this, key);
    }

    @Override
    public CoroutineContext.Element2 get(CoroutineContext.Key key) {
        return CoroutineContext.Element2.DefaultImpls.get(this, key);
    }

    @Override
    public CoroutineContext plus(CoroutineContext context) {
        return CoroutineContext.Element2.DefaultImpls.plus(this, context);
    }

    @Override
    public Object fold(Object initial, BinaryFunction operation) {
        return CoroutineContext.Element2.DefaultImpls.fold(this, initial, operation);
    }

    @Override
    public CoroutineContext.Key getKey() {
        return key;
    }
}
