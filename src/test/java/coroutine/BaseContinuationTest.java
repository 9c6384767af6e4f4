/*
 * Checks how ContinuationImpl.resumeWith hands results up a chain of frames to the caller's
 * continuation. A success value goes through each frame's invokeSuspend in turn. A frame that
 * returns COROUTINE_SUSPENDED stops the chain. A thrown exception is passed on as a
 * Result.Failure, which the next frame rethrows through throwOnFailure, so it still reaches
 * Completion.
 */
package coroutine;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BaseContinuationTest {

    /** The caller's continuation: records what the frame chain hands up. */
    private static class Completion implements Continuation<Object> {
        /**
         * One entry per resumeWith that reaches the caller; a suspended chain adds none.
         */
        final List<Object> results = new ArrayList<>();

        @Override
        public CoroutineContext getContext() {
            return EmptyCoroutineContext.INSTANCE;
        }

        @Override
        public void resumeWith(Object result) {
            results.add(result);
        }
    }

    /** A frame that adds one to what it is resumed with, suspends on 0, fails on a negative. */
    private static class AddOne extends ContinuationImpl {
        AddOne(Continuation completion) {
            super(completion);
        }

        @Override
        protected Object invokeSuspend(Object obj) {
            // Rethrows when obj is a Result.Failure, which is how a failure from the inner frame
            // passes on through this one.
            ResultKt.throwOnFailure(obj);
            int value = (Integer) obj;
            if (value == 0) {
                return IntrinsicsKt.getCOROUTINE_SUSPENDED();
            }
            if (value < 0) {
                throw new IllegalStateException("negative");
            }
            return value + 1;
        }
    }

    @Test
    public void resultsClimbTheFrameChain() {
        Completion completion = new Completion();
        // Trace: the resumed frame turns 1 into 2, its completion frame turns 2 into 3, and
        // Completion records 3.
        new AddOne(new AddOne(completion)).resumeWith(1);
        // The first frame returns COROUTINE_SUSPENDED for 0, so nothing reaches Completion.
        new AddOne(new AddOne(completion)).resumeWith(0);
        // The first frame throws "negative". The second frame rethrows it in throwOnFailure, and
        // Completion receives a Result.Failure.
        new AddOne(new AddOne(completion)).resumeWith(-1);

        assertEquals(2, completion.results.size());
        assertEquals(3, completion.results.get(0));
        Object failure = completion.results.get(1);
        assertTrue(failure instanceof Result.Failure);
        assertEquals("negative", ((Result.Failure) failure).exception.getMessage());
    }
}
