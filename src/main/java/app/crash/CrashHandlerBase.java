/*
 * Abstract main coroutine dispatcher that also implements Delay; its public marker-taking
 * constructor only delegates to the private one.
 */
package app.crash;

import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlinx.coroutines.Delay;
import kotlinx.coroutines.MainCoroutineDispatcher;

public abstract class CrashHandlerBase extends MainCoroutineDispatcher implements Delay {
    public CrashHandlerBase(DefaultConstructorMarker context) {
        this();
    }

    private CrashHandlerBase() { }
}
