package app.coroutine;

import app.core.NoValue;
import app.core.Outcome;

import app.functions.BinaryFunction;

import app.internal.ParameterChecks;

import app.intrinsics.CoroutineIntrinsics;

public abstract class ContinuationKt {
    // Creates a coroutine from the block with the given receiver and resumes it at once
    public static final void startCoroutine(BinaryFunction block, Object receiver, Continuation completion) {
        ParameterChecks.checkNotNull(block, "<this>");
        ParameterChecks.checkNotNull(completion, "completion");

        // The new coroutine goes through intercept before its first resume, so the first step runs
        // on the intercepted continuation rather than the raw one.
        Continuation continuation = CoroutineIntrinsics.intercept(CoroutineIntrinsics.createCoroutine(block, receiver, completion));
        Outcome.Companion companion = Outcome.COMPANION;

        // Starting means resuming with a successful NoValue result, because the block has no real
        // input value.
        continuation.resumeWith(Outcome.of(NoValue.INSTANCE));
    }
}
