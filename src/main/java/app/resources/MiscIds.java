package app.resources;

public abstract class MiscIds {
    /**
     * Non-final static, so callers read the current value at run time.
     */
    public static int miscId = 2130903041;
}
