/*
 * Base binding for the appliance header layout, holding its title TextView and the header item
 * that subclasses bind into it. setAppliance is left to subclasses such as ApplianceStatusBinding.
 * The static inflate methods create the binding from LayoutIds2.applianceHeader.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.databinding.ViewDataBinding;

import jp.co.welrirel.hms.smartlink.activity.ApplianceListActivity;

import smartlink.appliance.LayoutIds2;

public abstract class ApplianceHeaderBinding extends ViewDataBinding {

    // views
    public final android.widget.TextView titleView;
    // variables
    protected ApplianceListActivity.DrawerHeaderItem appliance;

    protected ApplianceHeaderBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.TextView titleView
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.titleView = titleView;
    }

    /**
     * ApplianceStatusBinding implements this by storing the item, marking it dirty and requesting
     * a rebind.
     */
    public abstract void setAppliance(ApplianceListActivity.DrawerHeaderItem Appliance);

    public static ApplianceHeaderBinding inflate(LayoutInflater inflater) {
        androidx.databinding.DataBindingUtil.getDefaultComponent();
        // Passes a null binding component to the two-argument overload.
        return inflate(inflater, null);
    }

    public static ApplianceHeaderBinding inflate(LayoutInflater inflater, Object _bindingComponent) {
        // Inflates with no parent and attachToParent false, so the caller must add the binding's
        // root view to a view hierarchy itself.
        return (ApplianceHeaderBinding) inflateInternal(inflater, LayoutIds2.applianceHeader,
                null, false, _bindingComponent);
    }
}
