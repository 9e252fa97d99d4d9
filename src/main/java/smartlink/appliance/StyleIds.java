package smartlink.appliance;

public abstract class StyleIds {
    /**
     * Fixed int values in mutable public static fields, so any assignment affects every reader.
     */
    public static int styleIdOne = 2130771980;
    public static int styleIdTwo = 2130771981;
    public static int styleIdThree = 2130772014;
    public static int styleIdFour = 2130772015;
}
