/*
 * Holds one mutable static int used as a default resource id.
 */
package worker;

public abstract class ResourceIds {
    public static int defaultResId= 2131034119;
}
