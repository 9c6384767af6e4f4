package app.crash;

import N3.g_2;

import W3.B0_2;
import W3.S_2;

public abstract class CrashHandlerBase extends B0_2 implements S_2 {
    /**
     * The context argument is ignored and the no-argument constructor runs.
     */
    public CrashHandlerBase(g_2 context) {
        this();
    }

    private CrashHandlerBase() { }
}
