package coroutine;

import N3.l_2;

import java.io.Serializable;

/**
 * Every frame holds the completion that runs after it, so a finished frame hands its result up
 * this chain.
 */
public abstract class BaseContinuation implements D3.d_2, CoroutineStackFrame, Serializable {
    private final D3.d_2 completion;

    protected abstract Object invokeSuspend(Object obj);

    public BaseContinuation(D3.d_2 continuation) {
        this.completion = continuation;
    }

    protected void releaseIntercepted() {
    }

    @Override
    public CoroutineStackFrame getCallerFrame() {
        D3.d_2 continuation = this.completion;
        if (continuation instanceof CoroutineStackFrame) {
            return (CoroutineStackFrame) continuation;
        }
        return null;
    }

    // Walks up the completion chain in a loop instead of recursing through nested continuations.
    @Override
    public final void j(Object obj) {
        D3.d_2 continuation = this;
        // Each pass runs one frame and passes its outcome, or what a thrown exception is turned
        // into, to the next completion in the chain.
        do {
            DebugProbes.beforeResume(continuation);
            BaseContinuation baseContinuation = (BaseContinuation) continuation;
            continuation = baseContinuation.completion;
            l_2.b(continuation);
            try {
                Object outcome = baseContinuation.invokeSuspend(obj);
                // When invokeSuspend returns the value of E3.b_2.c(), the chain stops here and
                // nothing is passed on.
                if (outcome == E3.b_2.c()) {
                    return;
                }
                obj = z3.m_2.a(outcome);
            } catch (Throwable th) {
                z3.m_2.a_2 companion = z3.m_2.e;
                obj = z3.m_2.a(z3.n_2.a(th));
            }
            // Reached only after the frame finished, either normally or by throwing.
            baseContinuation.releaseIntercepted();
        } while (continuation instanceof BaseContinuation);
        // The first completion that is not a BaseContinuation gets the final result through its
        // own j.
        continuation.j(obj);
    }

    public D3.d_2 create(Object obj, D3.d_2 continuation) {
        l_2.e(continuation, "completion");
        // Subclasses that support creation from a completion override this; the base version
        // always throws.
        throw new UnsupportedOperationException("create(Any?;Continuation) has not been overridden");
    }

    public final D3.d_2 getCompletion() {
        return this.completion;
    }

    public StackTraceElement getStackTraceElement() {
        return StackTraceHelper.getStackTraceElement(this);
    }

    @Override
    public String toString() {
        Object stackTraceElement = getStackTraceElement();
        if (stackTraceElement == null) {
            stackTraceElement = getClass().getName();
        }
        return "Continuation at " + stackTraceElement;
    }
}
