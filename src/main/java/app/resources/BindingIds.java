/*
 * Consecutive ints from 0, each naming one bound property. Because 0 means every property of a
 * binding, no single property may use 0.
 */
package app.resources;

/**
 * Ids of the bound properties, passed to notifyPropertyChanged by the bindings. 0 stands for all
 * properties of a binding.
 */
public class BindingIds {
    public static final int _all = 0;
    public static final int viewModel = 1;
    public static final int primary = 2;
    public static final int secondary = 3;
    public static final int subtitleVisible = 4;
    public static final int appliance = 5;
    public static final int footerVisible = 6;
    public static final int highlighted = 7;
    public static final int active = 8;
    public static final int title = 9;
    public static final int visible = 10;
}
