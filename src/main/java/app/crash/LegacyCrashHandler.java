/*
 * A coroutine exception handler that passes each uncaught coroutine exception to the handler
 * returned by a static Thread getter found by reflection. getPreHandler looks the getter up once
 * and caches the Method, or null, in _preHandler. handleException invokes that getter and calls
 * uncaughtException on the result with the current thread.
 */
package app.crash;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineExceptionHandler;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * On API 26 and 27, passes the exception to the thread's uncaught exception pre-handler.
 */
public final class LegacyCrashHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
    /**
     * Holding this marks the lookup as not yet done; afterwards the field holds the Method or
     * null, and null makes later calls skip both the lookup and forwarding.
     */
    private volatile Object _preHandler = this;

    public LegacyCrashHandler() {
        super(CoroutineExceptionHandler.Key);
    }

    private Method getPreHandler() {
        Object result = _preHandler;
        if (result != this) return (Method) result;
        Method ph = null;
        try {
            Method m = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
            // Only a public static method qualifies, because handleException invokes it with a
            // null receiver.
            if (Modifier.isPublic(m.getModifiers()) && Modifier.isStatic(m.getModifiers()))
                ph = m;
        } catch (Throwable e) {
            /* ignore exception */
        }
        _preHandler = ph;
        return ph;
    }

    @Override
    public void handleException(CoroutineContext context, Throwable exception) {
        if (Build.VERSION.SDK_INT >= 26 && Build.VERSION.SDK_INT < 28) {
            Method preHandler = getPreHandler();
            Object eh;
            try {
                eh = preHandler != null ? preHandler.invoke(null) : null; // 静态方法
            } catch (IllegalAccessException | InvocationTargetException e) {
                // sneakyThrow throws before it returns; the throw only lets the compiler treat
                // this branch as ending.
                throw sneakyThrow(e);
            }
            // A null result, or an object of another type, is ignored.
            if (eh instanceof Thread.UncaughtExceptionHandler) {
                ((Thread.UncaughtExceptionHandler) eh).uncaughtException(Thread.currentThread(), exception);
            }
        }
    }

    // Rethrows the reflection exception unchanged, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
