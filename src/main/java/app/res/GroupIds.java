/*
 * Two fixed integer view IDs kept as compile-time constants.
 */
package app.res;

public abstract class GroupIds {
    public static final int viewFirst = 2131296258;
    public static final int viewSecond = 2131296276;
}
