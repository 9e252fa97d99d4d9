package app.resources;

public abstract class StyleIds {
    /**
     * Three consecutive values, A to C, all non-final statics.
     */
    public static int styleIdA = 2132017155;
    public static int styleIdB = 2132017156;
    public static int styleIdC = 2132017157;
}
