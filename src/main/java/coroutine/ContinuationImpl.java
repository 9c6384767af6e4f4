/*
 * Adds a coroutine context and a cached intercepted continuation to BaseContinuation.
 * intercepted() asks the context's ContinuationInterceptor once and keeps the wrapper it returns;
 * releaseIntercepted, which resumeWith calls after each finished step, hands that wrapper back to
 * the same interceptor and marks the frame as completed.
 */
package coroutine;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.jvm.internal.CompletedContinuation;
import kotlin.jvm.internal.Intrinsics;

public abstract class ContinuationImpl extends BaseContinuation {
    private final CoroutineContext _context;
    /**
     * Transient, so it is not serialized; null means intercepted() has not run yet.
     */
    private transient Continuation intercepted;

    @Override
    public CoroutineContext getContext() {
        CoroutineContext coroutineContext = this._context;
        // Throws when _context is null, which happens when the one-argument constructor got a null
        // completion.
        Intrinsics.checkNotNull(coroutineContext);
        return coroutineContext;
    }

    public ContinuationImpl(Continuation continuation, CoroutineContext coroutineContext) {
        super(continuation);
        this._context = coroutineContext;
    }

    public ContinuationImpl(Continuation continuation) {
        // The context is inherited from the completion.
        this(continuation, continuation != null ? continuation.getContext() : null);
    }

    /**
     * Computed once and cached. Falls back to this when the context lookup or interceptContinuation(this) yields null.
     */
    public final Continuation intercepted() {
        Continuation continuation = this.intercepted;
        if (continuation == null) {
            ContinuationInterceptor continuationInterceptor = (ContinuationInterceptor) getContext().get(ContinuationInterceptor.Key);
            if (continuationInterceptor == null || (continuation = continuationInterceptor.interceptContinuation(this)) == null) {
                continuation = this;
            }
            this.intercepted = continuation;
        }
        return continuation;
    }

    @Override
    protected void releaseIntercepted() {
        Continuation continuation = this.intercepted;
        // Nothing is released when intercepted() never ran or returned this itself; otherwise the
        // context must still hold an interceptor, or checkNotNull throws.
        if (continuation != null && continuation != this) {
            CoroutineContext.Element element = getContext().get(ContinuationInterceptor.Key);
            Intrinsics.checkNotNull(element);
            ((ContinuationInterceptor) element).releaseInterceptedContinuation(continuation);
        }
        // After release, intercepted() returns CompletedContinuation.INSTANCE instead of asking the interceptor
        // again.
        this.intercepted = CompletedContinuation.INSTANCE;
    }
}
