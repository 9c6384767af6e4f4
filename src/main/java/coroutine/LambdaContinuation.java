/*
 * Continuation base for suspend lambdas that adds a fixed arity, reported through
 * FunctionBase.getArity, to ContinuationImpl.
 */
package coroutine;

import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.FunctionBase;
import kotlin.jvm.internal.Reflection;

public abstract class LambdaContinuation extends ContinuationImpl implements FunctionBase {
    /**
     * Number of parameters, fixed at construction.
     */
    private final int arity;

    public LambdaContinuation(int arity, Continuation continuation) {
        super(continuation);
        this.arity = arity;
    }

    @Override
    public int getArity() {
        return this.arity;
    }

    @Override
    public String toString() {
        // With no completion, the text comes from Reflection.renderLambdaToString instead of the frame location.
        return getCompletion() == null ? Reflection.renderLambdaToString(this) : super.toString();
    }
}
