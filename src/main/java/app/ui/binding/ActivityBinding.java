/*
 * Declares the energy-saving screen's three TextViews as public final fields that the activity
 * writes directly. ActivityEnergySavingBinding finds them in the layout and passes them in through
 * the protected constructor.
 */
package app.ui.binding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

/**
 * Abstract binding of the energy-saving screen: the three summary texts.
 */
public abstract class ActivityBinding extends ViewDataBinding {

    // views
    public final android.widget.TextView countText;
    public final android.widget.TextView hoursText;
    public final android.widget.TextView rateText;

    /**
     * _localFieldCount is the number of observed fields handed to ViewDataBinding; the one
     * subclass passes 0.
     */
    protected ActivityBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.TextView countText
        , android.widget.TextView hoursText
        , android.widget.TextView rateText
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.countText = countText;
        this.hoursText = hoursText;
        this.rateText = rateText;
    }

}
