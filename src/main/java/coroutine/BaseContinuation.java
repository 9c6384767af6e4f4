/*
 * Base for state-machine continuations, each holding the completion to resume once its own
 * invokeSuspend yields a result. resumeWith drives a chain of these in a loop, turning thrown
 * exceptions into failure results and calling releaseIntercepted after each finished step.
 * getCallerFrame exposes the completion as the caller frame for stack walks. Subclasses supply
 * invokeSuspend, and create throws unless a subclass overrides it.
 */
package coroutine;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.DebugProbesKt;
import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

public abstract class BaseContinuation implements Continuation, CoroutineStackFrame, Serializable {
    /**
     * May be null at construction, but resumeWith requires it to be non-null.
     */
    private final Continuation completion;

    protected abstract Object invokeSuspend(Object obj);

    public BaseContinuation(Continuation continuation) {
        this.completion = continuation;
    }

    /**
     * Hook that resumeWith calls after each finished step; it does nothing here and
     * ContinuationImpl overrides it.
     */
    protected void releaseIntercepted() {
    }

    @Override
    public CoroutineStackFrame getCallerFrame() {
        Continuation continuation = this.completion;
        if (continuation instanceof CoroutineStackFrame) {
            return (CoroutineStackFrame) continuation;
        }
        return null;
    }

    // Walks up the completion chain in a loop instead of recursing through nested continuations.
    @Override
    public final void resumeWith(Object obj) {
        Continuation continuation = this;
        do {
            DebugProbesKt.probeCoroutineResumed(continuation);
            BaseContinuation baseContinuation = (BaseContinuation) continuation;
            continuation = baseContinuation.completion;
            // A continuation being resumed must have a completion; checkNotNull throws before
            // invokeSuspend runs.
            Intrinsics.checkNotNull(continuation);
            try {
                Object outcome = baseContinuation.invokeSuspend(obj);
                // When invokeSuspend returns COROUTINE_SUSPENDED, the chain stops here and
                // nothing is passed on.
                if (outcome == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                    return;
                }
                // A successful Result is the value itself (Result.constructor-impl).
                obj = outcome;
            } catch (Throwable th) {
                Result.Companion companion = Result.Companion;
                // A throw from invokeSuspend becomes a failure Result and is passed up the chain
                // instead of propagating to the caller.
                obj = ResultKt.createFailure(th);
            }
            // Runs once a step has finished, successfully or with a failure, but not when it
            // suspended.
            baseContinuation.releaseIntercepted();
        } while (continuation instanceof BaseContinuation);
        // The first completion that is not a BaseContinuation gets the final result through its
        // own resumeWith.
        continuation.resumeWith(obj);
    }

    public Continuation create(Object obj, Continuation continuation) {
        Intrinsics.checkNotNullParameter(continuation, "completion");
        throw new UnsupportedOperationException("create(Any?;Continuation) has not been overridden");
    }

    public final Continuation getCompletion() {
        return this.completion;
    }

    public StackTraceElement getStackTraceElement() {
        return StackTraceHelper.getStackTraceElement(this);
    }

    @Override
    public String toString() {
        Object stackTraceElement = getStackTraceElement();
        // Falls back to the class name when StackTraceHelper finds no stack trace element for this
        // frame.
        if (stackTraceElement == null) {
            stackTraceElement = getClass().getName();
        }
        return "Continuation at " + stackTraceElement;
    }
}
