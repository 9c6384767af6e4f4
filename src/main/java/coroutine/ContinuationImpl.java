package coroutine;

import N3.l_2;

public abstract class ContinuationImpl extends BaseContinuation {
    private final D3.g_2 _context;
    private transient D3.d_2 intercepted;

    @Override
    public D3.g_2 e() {
        D3.g_2 coroutineContext = this._context;
        l_2.b(coroutineContext);
        return coroutineContext;
    }

    public ContinuationImpl(D3.d_2 continuation, D3.g_2 coroutineContext) {
        super(continuation);
        this._context = coroutineContext;
    }

    public ContinuationImpl(D3.d_2 continuation) {
        // The context comes from the completion; a null completion gives a null context.
        this(continuation, continuation != null ? continuation.e() : null);
    }

    /**
     * Computed once and cached. Falls back to this when the context lookup or r(this) yields null.
     */
    public final D3.d_2 intercepted() {
        D3.d_2 continuation = this.intercepted;
        if (continuation == null) {
            D3.e_2 continuationInterceptor = (D3.e_2) e().a(D3.e_2.c);
            if (continuationInterceptor == null || (continuation = continuationInterceptor.r(this)) == null) {
                continuation = this;
            }
            this.intercepted = continuation;
        }
        return continuation;
    }

    @Override
    protected void releaseIntercepted() {
        D3.d_2 continuation = this.intercepted;
        // Only a wrapper the interceptor produced is handed back to it; this itself needs no
        // release.
        if (continuation != null && continuation != this) {
            D3.g_2.b_2 element = e().a(D3.e_2.c);
            l_2.b(element);
            ((D3.e_2) element).Z(continuation);
        }
        // After release, intercepted() returns Sentinel.INSTANCE instead of asking the interceptor
        // again.
        this.intercepted = Sentinel.INSTANCE;
    }
}
