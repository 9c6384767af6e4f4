package app.coroutine;

import app.functions.BinaryFunction;

import app.internal.ParameterChecks;

import java.io.Serializable;

public final class EmptyCoroutineContext implements CoroutineContext, Serializable {
    /**
     * This is the only instance, since the constructor is private.
     */
    public static final EmptyCoroutineContext INSTANCE = new EmptyCoroutineContext();

    @Override
    public CoroutineContext minusKey(CoroutineContext.Key key) {
        ParameterChecks.checkNotNull(key, "key");
        return this;
    }

    @Override
    public CoroutineContext.Element2 get(CoroutineContext.Key key) {
        ParameterChecks.checkNotNull(key, "key");
        return null;
    }

    @Override
    public CoroutineContext plus(CoroutineContext context) {
        ParameterChecks.checkNotNull(context, "context");
        // Empty is the identity for plus: empty + c returns c unchanged.
        return context;
    }

    @Override
    public Object fold(Object initial, BinaryFunction operation) {
        ParameterChecks.checkNotNull(operation, "operation");
        // There are no elements, so operation is never called and initial comes back as is.
        return initial;
    }

    @Override
    public int hashCode() {
        // This is a constant hash for the single instance.
        return 0;
    }

    @Override
    public String toString() {
        return "EmptyCoroutineContext";
    }

    private EmptyCoroutineContext() {}
}
