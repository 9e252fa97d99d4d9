package app.resources;

public abstract class DimensionIds {
    /**
     * The two values are adjacent: dimenIdB is exactly dimenIdA plus one.
     */
    public static int dimenIdA = 2131165482;
    public static int dimenIdB = 2131165483;
}
