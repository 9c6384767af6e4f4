package coroutine;

public abstract class RestrictedContinuation extends BaseContinuation {
    @Override
    public D3.g_2 e() {
        return D3.h_2.e;
    }

    public RestrictedContinuation(D3.d_2 continuation) {
        super(continuation);
        // A completion that carries any context other than D3.h_2.e is rejected at construction,
        // matching what e() reports.
        if (continuation != null && continuation.e() != D3.h_2.e) {
            throw new IllegalArgumentException("Coroutines with restricted suspension must have EmptyCoroutineContext".toString());
        }
    }
}
