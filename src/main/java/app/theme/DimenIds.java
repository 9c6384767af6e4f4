/*
 * One fixed integer value ID kept as a compile-time constant.
 */
package app.theme;

public abstract class DimenIds {
    public static final int valueId = 2130903770;
}
