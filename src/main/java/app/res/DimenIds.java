/*
 * Holds two dimension resource ids as public, non-final literal ints.
 */
package app.res;

public abstract class DimenIds {
    public static int DimenFirst = 2131165358;
    public static int DimenSecond = 2131165359;
}
