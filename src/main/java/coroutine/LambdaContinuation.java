package coroutine;

import N3.h_2;
import N3.v_2;

public abstract class LambdaContinuation extends ContinuationImpl implements h_2 {
    private final int arity;

    public LambdaContinuation(int arity, D3.d_2 continuation) {
        super(continuation);
        this.arity = arity;
    }

    @Override
    public int c() {
        return this.arity;
    }

    @Override
    public String toString() {
        // With no completion, the text comes from v_2.f instead of the frame location.
        return getCompletion() == null ? v_2.f(this) : super.toString();
    }
}
