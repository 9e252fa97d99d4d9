package ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

/**
 * Content list binding
 */
public abstract class ContentListBinding extends ViewDataBinding
{
    /**
     * Views of the content list layout, each set once by the constructor. primary and secondary
     * are boxed, so they may be null. The implementation reads null as false.
     */
    public final RecyclerView listView;
    public final Button actionButton;
    public final AppBarLayout appBar;
    public final TextView titleView;
    public final TextView subtitleView;
    public final Toolbar toolbar;
    public final NestedScrollView scrollView;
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
     * @param listView List view
     * @param actionButton Action button
     * @param appBar App bar
     * @param titleView Title view
     * @param subtitleView Subtitle view
     * @param toolbar Toolbar
     * @param scrollView Scroll view
     * @param rootLayout Root layout
     */
    protected ContentListBinding( final Object bindingComponent, final View root,
                                  final int localFieldCount, final RecyclerView listView,
                                  final Button actionButton, final AppBarLayout appBar, final TextView titleView,
                                  final TextView subtitleView, final Toolbar toolbar,
                                  final NestedScrollView scrollView, final ConstraintLayout rootLayout )
    {
        // Passes the observable field count through. The implementation passes 0.
        super( bindingComponent, root, localFieldCount );

        // Plain assignments. Every field is final, so the views cannot be swapped later.
        this.listView = listView;
        this.actionButton = actionButton;
        this.appBar = appBar;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.toolbar = toolbar;
        this.scrollView = scrollView;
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
