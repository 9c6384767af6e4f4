package app.util;

public abstract class SafeStrings {
    /**
     * Returns null instead of throwing when the referenced class cannot load.
     */
    public static String describe() {
        try {
            return z3.e_2.n.toString();
        } catch (NoClassDefFoundError e) {
            return null;
        }
    }
}
