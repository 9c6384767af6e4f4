package log;

import android.os.Build;
import android.util.Log;

public abstract class AppLog {

    /**
     * Joins prefix and name, then keeps the first 23 characters: "TRuntime." plus a 20-character
     * name gives 29 characters, which are cut to 23.
     */
    private static String truncateTag(String str, String str2) {
        String stringBuilder = str + str2;
        return stringBuilder.length() > 23 ? stringBuilder.substring(0, 23) : stringBuilder;
    }

    public static void debug(String str, String str2, Object obj) {
        if (Log.isLoggable(makeTag(str), 3)) {
            Log.d(makeTag(str), String.format(str2, new Object[]{obj}));
        }
    }

    public static void debugArgs(String str, String str2, Object... objArr) {
        if (Log.isLoggable(makeTag(str), 3)) {
            Log.d(makeTag(str), String.format(str2, objArr));
        }
    }

    public static void error(String str, String str2, Throwable th) {
        str = makeTag(str);
        // The tag is built once and reused for both the level check and the write.
        if (Log.isLoggable(str, 6)) {
            Log.e(str, str2, th);
        }
    }

    // Before API 26 tags longer than 23 characters are cut down.
    private static String makeTag(String str) {
        if (Build.VERSION.SDK_INT < 26) {
            return truncateTag("TRuntime.", str);
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("TRuntime.");
        stringBuilder.append(str);
        return stringBuilder.toString();
    }

    public static void info(String str, String str2, Object obj) {
        if (Log.isLoggable(makeTag(str), 4)) {
            Log.i(makeTag(str), String.format(str2, new Object[]{obj}));
        }
    }

    public static void warn(String str, String str2, Object obj) {
        str = makeTag(str);
        if (Log.isLoggable(str, 5)) {
            // The message is formatted only when WARN logging is enabled for this tag.
            Log.w(str, String.format(str2, new Object[]{obj}));
        }
    }
}
