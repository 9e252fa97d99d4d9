package ui.binding;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

/**
 * List header binding
 */
public abstract class ListHeaderBinding extends ViewDataBinding
{
    /**
     * Views of the list header layout, set once by the constructor. There are no bound variables,
     * so nothing is updated after inflation.
     */
    public final AppBarLayout appBar;
    public final RecyclerView listView;
    public final TextView titleView;
    public final Toolbar toolbar;
    public final TextView subtitleView;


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
     */
    protected ListHeaderBinding( Object bindingComponent, View root, int localFieldCount,
                                 AppBarLayout appBar, RecyclerView listView, TextView titleView,
                                 Toolbar toolbar, TextView subtitleView )
    {
        // The implementation passes 0 observable fields.
        super( bindingComponent, root, localFieldCount );

        // Plain assignments. Every field is final.
        this.appBar = appBar;
        this.listView = listView;
        this.titleView = titleView;
        this.toolbar = toolbar;
        this.subtitleView = subtitleView;
    }
}
