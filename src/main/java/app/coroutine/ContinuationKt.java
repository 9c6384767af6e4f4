package app.coroutine;

import kotlin.Result;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public abstract class ContinuationKt {
    // Creates a coroutine from the block with the given receiver and resumes it at once
    public static final void startCoroutine(Function2 block, Object receiver, Continuation completion) {
        Intrinsics.checkNotNullParameter(block, "<this>");
        Intrinsics.checkNotNullParameter(completion, "completion");

        // The new coroutine goes through intercept before its first resume, so the first step runs
        // on the intercepted continuation rather than the raw one.
        Continuation continuation = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block, receiver, completion));
        Result.Companion companion = Result.Companion;

        // Starting means resuming with a successful Unit result (a successful Result is the value
        // itself), because the block has no real input value.
        continuation.resumeWith(Unit.INSTANCE);
    }
}
