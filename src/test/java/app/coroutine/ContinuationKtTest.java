/*
 * Checks that ContinuationKt.startCoroutine calls a two-argument block with the given receiver and
 * the completion continuation, then passes the block's return value to the completion. The
 * completion adds each resumeWith argument to a list, so the test can count how many times it was
 * resumed and read the value it got.
 */
package app.coroutine;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ContinuationKtTest {

    @Test
    public void startCoroutineRunsTheBlockWithItsReceiver() {
        List<Object> results = new ArrayList<>();
        Continuation<Object> completion = new Continuation<Object>() {
            @Override
            public CoroutineContext getContext() {
                return EmptyCoroutineContext.INSTANCE;
            }

            @Override
            public void resumeWith(Object result) {
                results.add(result);
            }
        };
        Function2<Object, Object, Object> block = (receiver, continuation) -> receiver + "!";

        ContinuationKt.startCoroutine(block, "go", completion);

        // The completion is resumed exactly once, with the plain string: "go" plus "!" gives
        // "go!".
        assertEquals(1, results.size());
        assertEquals("go!", results.get(0));
    }
}
