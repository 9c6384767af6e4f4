/*
 * Returns the Kotlin library version string, or null when its classes are missing.
 */
package app.util;

public abstract class SafeStrings {
    public static String describe() {
        try {
            return kotlin.KotlinVersion.CURRENT.toString();
        } catch (NoClassDefFoundError e) {
            return null;
        }
    }
}
