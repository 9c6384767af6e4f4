/*
 * Static logging helper that writes to Android's log under the image loader library's tag. Every
 * level goes through write, which formats the varargs and appends a stack trace when a throwable
 * is given. Debug output is dropped until setDebugEnabled(true) is called.
 */
package app.imaging;

import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;

public abstract class Logger {

    private static volatile boolean loggingEnabled = true;
    private static volatile boolean debugEnabled;

    public static void setDebugEnabled(boolean debugEnabled) {
        Logger.debugEnabled = debugEnabled;
    }

    public static void debug(String msg, Object... args) {
        if (debugEnabled) {
            write(Log.DEBUG, null, msg, args);
        }
    }

    public static void error(String msg, Object... args) {
        write(Log.ERROR, null, msg, args);
    }

    public static void logException(Throwable throwable) {
        write(Log.ERROR, throwable, (String) null);
    }

    public static void info(String msg, Object... args) {
        write(Log.INFO, null, msg, args);
    }

    /**
     * When no args are passed the message is used verbatim, so a % in it is not parsed.
     * logException passes a null message, which is replaced by the throwable's own message; the
     * stack trace then follows on a new line.
     */
    private static void write(int priority, Throwable throwable, String msg, Object... args) {
        if (!loggingEnabled)
            return;

        if (args.length > 0)
            msg = String.format(msg, args);

        if (throwable != null) {
            if (msg == null)
                msg = throwable.getMessage();

            msg = String.format("%1$s\n%2$s", msg, Log.getStackTraceString(throwable));
        }

        Log.println(priority, ImageLoader.TAG, msg);
    }

    public static void warn(String msg, Object... args) {
        write(Log.WARN, null, msg, args);
    }
}
