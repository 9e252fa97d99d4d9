package app.res;

/**
 * The fields are static but not final, so an assignment anywhere changes the id every later reader
 * sees.
 */
public abstract class AttrIds {
    public static int AttrFirst = 2130968627;
    public static int AttrSecond = 2130969218;
    public static int AttrThird = 2130969462;
}
