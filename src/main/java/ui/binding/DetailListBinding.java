package ui.binding;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

/**
 * Detail list binding
 */
public abstract class DetailListBinding extends ViewDataBinding
{
    /**
     * Views of the detail list layout, each set once by the constructor. In the implementation
     * primary drives the footer and secondary drives the subtitle.
     */
    public final AppBarLayout appBar;
    public final RecyclerView listView;
    public final TextView titleView;
    public final Toolbar toolbar;
    public final TextView subtitleView;
    public final TextView footerView;
    public final ConstraintLayout rootLayout;

    /**
     * Secondary
     */
    protected Boolean secondary;

    /**
     * Primary
     */
    protected Boolean primary;


    /**
     * Construct
     * @param bindingComponent Binding component
     * @param root Root
     * @param localFieldCount Local field count
     * @param appBar App bar
     * @param listView List view
     * @param titleView Title view
     * @param toolbar Toolbar
     * @param subtitleView Subtitle view
     * @param footerView Footer view
     * @param rootLayout Root layout
     */
    protected DetailListBinding( final Object bindingComponent, final View root, final int localFieldCount,
                                 final AppBarLayout appBar, final RecyclerView listView, final TextView titleView,
                                 final Toolbar toolbar, final TextView subtitleView, final TextView footerView,
                                 final ConstraintLayout rootLayout )
    {
        // The implementation passes 0 observable fields.
        super( bindingComponent, root, localFieldCount );

        // Plain assignments. Every field is final.
        this.appBar = appBar;
        this.listView = listView;
        this.titleView = titleView;
        this.toolbar = toolbar;
        this.subtitleView = subtitleView;
        this.footerView = footerView;
        this.rootLayout = rootLayout;
    }

    /**
     * Set secondary
     * @param secondary Secondary
     */
    public abstract void setSecondary( Boolean secondary );

    /**
     * Set primary
     * @param primary Primary
     */
    public abstract void setPrimary( Boolean primary );
}
