package app.resources;

public abstract class RawIds {
    public static int rawIdA = 2131558438;
    public static int rawIdB = 2131558447;
    public static int rawIdC = 2131558456;
    public static int rawIdD = 2131558467;
    /**
     * E jumps well above D; only G through N are consecutive, so offset arithmetic fails
     * elsewhere.
     */
    public static int rawIdE = 2131558530;
    public static int rawIdF = 2131558534;
    public static int rawIdG = 2131558537;
    public static int rawIdH = 2131558538;
    public static int rawIdI = 2131558539;
    public static int rawIdJ = 2131558540;
    public static int rawIdK = 2131558541;
    public static int rawIdL = 2131558542;
    public static int rawIdM = 2131558543;
    public static int rawIdN = 2131558544;
}
