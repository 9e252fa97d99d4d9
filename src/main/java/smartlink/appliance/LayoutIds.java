package smartlink.appliance;

public abstract class LayoutIds {
    /**
     * Fixed int values in mutable public static fields, so any assignment affects every reader.
     */
    public static int layoutIdOne = 2130903040;
    public static int layoutIdTwo = 2130903044;
    public static int layoutIdThree = 2130903047;
    public static int layoutIdFour = 2130903048;
}
