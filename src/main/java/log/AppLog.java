/*
 * Static Android logging helpers. Each tag gets the "TRuntime." prefix and is cut to 23 characters
 * before API 26. A message is formatted only after Log.isLoggable accepts the tag and level.
 */
package log;

import android.os.Build;
import android.util.Log;

public abstract class AppLog {

    private static String truncateTag(String prefix, String name) {
        String tag = prefix + name;
        // Example: the 9-character prefix plus a 20-character name gives 29 characters, cut to the
        // first 23.
        return tag.length() > 23 ? tag.substring(0, 23) : tag;
    }

    public static void debug(String name, String format, Object arg) {
        if (Log.isLoggable(makeTag(name), Log.DEBUG)) {
            // Wrapping arg in its own array keeps an Object[] argument as one format argument
            // instead of spreading it as varargs.
            Log.d(makeTag(name), String.format(format, new Object[]{arg}));
        }
    }

    public static void debugArgs(String name, String format, Object... args) {
        if (Log.isLoggable(makeTag(name), Log.DEBUG)) {
            Log.d(makeTag(name), String.format(format, args));
        }
    }

    /**
     * The message is logged as given, not formatted, together with the throwable.
     */
    public static void error(String name, String message, Throwable error) {
        String tag = makeTag(name);
        if (Log.isLoggable(tag, Log.ERROR)) {
            Log.e(tag, message, error);
        }
    }

    // Before API 26 tags longer than 23 characters are cut down.
    private static String makeTag(String name) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return truncateTag("TRuntime.", name);
        }
        return "TRuntime." + name;
    }

    public static void info(String name, String format, Object arg) {
        if (Log.isLoggable(makeTag(name), Log.INFO)) {
            Log.i(makeTag(name), String.format(format, new Object[]{arg}));
        }
    }

    public static void warn(String name, String format, Object arg) {
        String tag = makeTag(name);
        if (Log.isLoggable(tag, Log.WARN)) {
            Log.w(tag, String.format(format, new Object[]{arg}));
        }
    }
}
