package app.resources;

public abstract class LayoutIds {
    /**
     * Non-final static, so the Java compiler never inlines it into callers.
     */
    public static int layoutIdA = 2131427340;
}
