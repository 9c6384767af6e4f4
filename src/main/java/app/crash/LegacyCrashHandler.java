package app.crash;

import D3.a_2;
import D3.g_2;

import W3.G_2;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * On API 26 and 27, passes the exception to the thread's uncaught exception pre-handler.
 */
public final class LegacyCrashHandler extends a_2 implements G_2 {
    /**
     * Holds this until the first lookup, then the Method or null, so a failed lookup is cached and
     * never retried.
     */
    private volatile Object _preHandler = this;

    public LegacyCrashHandler() {
        super(G_2.d);
    }

    private Method getPreHandler() {
        Object result = _preHandler;
        if (result != this) return (Method) result;
        Method ph = null;
        try {
            Method m = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
            // A static method is required because it is invoked with a null receiver.
            if (Modifier.isPublic(m.getModifiers()) && Modifier.isStatic(m.getModifiers()))
                ph = m;
        } catch (Throwable e) {
            /* ignore exception */
        }
        _preHandler = ph;
        return ph;
    }

    @Override
    public void Q(g_2 context, Throwable exception) throws IllegalAccessException, InvocationTargetException {
        // On every other API level the exception is not forwarded.
        if (Build.VERSION.SDK_INT >= 26 && Build.VERSION.SDK_INT < 28) {
            Method preHandler = getPreHandler();
            Object eh = preHandler != null ? preHandler.invoke(null) : null; // 静态方法
            if (eh instanceof Thread.UncaughtExceptionHandler) {
                ((Thread.UncaughtExceptionHandler) eh).uncaughtException(Thread.currentThread(), exception);
            }
        }
    }
}
