package app.resources;

public abstract class MenuIds {
    /**
     * Holds one static value and, being abstract, is never instantiated.
     */
    public static int menuIdA = 2131689472;
}
