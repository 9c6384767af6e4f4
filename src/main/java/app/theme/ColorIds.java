/*
 * One fixed integer color ID kept as a compile-time constant.
 */
package app.theme;

public abstract class ColorIds {
    public static final int colorId = 2131231147;
}
