package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import app.resources.RawIds;
import app.ui.MenuEntry;

/**
 * Card item binding
 */
public abstract class CardItemBinding extends ViewDataBinding
{
    /**
     * Views of the card item layout. Each is set once by the constructor and never replaced.
     */
    public final CardView cardView;
    public final TextView titleView;
    public final ImageView iconView;

    /**
     * View model
     */
    protected MenuEntry viewModel;


    /**
     * Construct
     * @param bindingComponent Binding component
     * @param root Root view
     * @param localFieldCount Local field count
     * @param cardView CardView
     * @param titleView Title view
     * @param iconView Icon view
     */
    protected CardItemBinding( final Object bindingComponent, final View root,
                               final int localFieldCount, final CardView cardView, final TextView titleView,
                               final ImageView iconView )
    {
        // localFieldCount is the number of observable fields this binding tracks. The
        // implementation passes 0.
        super( bindingComponent, root, localFieldCount );

        this.cardView = cardView;
        this.titleView = titleView;
        this.iconView = iconView;
    }

    /**
     * Inflate with no binding component
     * @param inflater Layout inflater
     * @param parent Parent view group
     * @param attachToParent Attach to parent
     * @return Card item view binding
     */
    public static CardItemBinding inflate( final LayoutInflater inflater, final ViewGroup parent,
                                           final boolean attachToParent )
    {
        DataBindingUtil.getDefaultComponent();

        // Delegates with a null binding component.
        return inflate( inflater, parent, attachToParent, null );
    }

    /**
     * Inflate with binding component
     * @param inflater Layout inflater
     * @param parent Parent view group
     * @param attachToParent Attach to parent
     * @param bindingComponent Binding component
     * @return Card item view binding
     */
    public static CardItemBinding inflate( final LayoutInflater inflater, final ViewGroup parent,
                                           final boolean attachToParent, final Object bindingComponent )
    {
        // The cast holds only while the layout behind RawIds.cardItem produces a CardItemBinding.
        return (CardItemBinding ) inflateInternal(
            inflater, RawIds.cardItem, parent, attachToParent, bindingComponent );
    }

    /**
     * Set view model
     * @param viewModel View model
     */
    public abstract void setViewModel( final MenuEntry viewModel );
}
