/*
 * Declares the four views of a drawer row as public final fields, filled once through the
 * protected constructor. A subclass implements setAppliance to write an item's data into them.
 */
package app.ui.binding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import jp.co.welrirel.hms.smartlink.activity.ApplianceListActivity;

/**
 * Abstract drawer row binding with an icon, a name, a subtitle and a status text. A subclass fills
 * them from the item passed to setAppliance.
 */
public abstract class BindingBase extends ViewDataBinding {

    // views
    public final android.widget.ImageView iconView;
    public final android.widget.TextView nameView;
    public final android.widget.TextView subtitleView;
    public final android.widget.TextView statusView;

    /**
     * The four views arrive positionally. nameView, subtitleView and statusView are all TextViews,
     * so passing them in the wrong order still compiles.
     */
    protected BindingBase(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.ImageView iconView
        , android.widget.TextView nameView
        , android.widget.TextView subtitleView
        , android.widget.TextView statusView
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.iconView = iconView;
        this.nameView = nameView;
        this.subtitleView = subtitleView;
        this.statusView = statusView;
    }

    /**
     * Nothing here stores the item; what each view shows is left entirely to the subclass.
     */
    public abstract void setAppliance(ApplianceListActivity.DrawerActionItem Appliance);
}
