/*
 * Four fixed integer icon IDs kept as compile-time constants, in ascending order.
 */
package app.res;

public abstract class IconIds {
    public static final int iconFirst = 2130837505;
    public static final int iconSecond = 2130837506;
    public static final int iconThird = 2130837528;
    public static final int iconFourth = 2130837529;
}
