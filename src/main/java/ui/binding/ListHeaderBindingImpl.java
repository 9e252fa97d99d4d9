package ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

import app.resources.ViewIds;

/**
 * List header binding implementation
 */
public class ListHeaderBindingImpl extends ListHeaderBinding
{
    /*
     * View ids
     */
    private static final SparseIntArray viewIds = new SparseIntArray();

    /**
     * Dirty flags
     */
    private long dirtyFlags = -1;

    /**
     * Root layout
     */
    private final ConstraintLayout rootLayout;


    /*
     * Static initializer to set view ids
     */
    static
    {
        // Slots 1 to 5 are found by ID. Slot 0 is the tagged root.
        viewIds.put( ViewIds.appBar, 1 );
        viewIds.put( ViewIds.toolbar, 2 );
        viewIds.put( ViewIds.titleText, 3 );
        viewIds.put( ViewIds.recyclerView, 4 );
        viewIds.put( ViewIds.subtitleText, 5 );
    }

    /**
     * Construct
     * @param bindingComponent Binding component
     * @param root Root
     */
    public ListHeaderBindingImpl( final DataBindingComponent bindingComponent, final View root )
    {
        // 6 is the slot count, 0 to 5.
        this( bindingComponent, root, mapBindings( bindingComponent, root, 6, null, viewIds ) );
    }

    /**
     * Execute bindings
     */
    @Override
    protected void executeBindings()
    {
        synchronized( this )
        {
            // With no variables, a pass only clears the flags, so hasPendingBindings turns false.
            this.dirtyFlags = 0;
        }
    }

    /**
     * Check if has pending bindings
     * @return true if has pending bindings, false otherwise
     */
    @Override
    public boolean hasPendingBindings()
    {
        synchronized( this )
        {
            if( this.dirtyFlags != 0 )
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Mark as dirty
     */
    public void markDirty()
    {
        synchronized( this )
        {
            // The only bit used. It marks a full rebind that has nothing to apply.
            this.dirtyFlags = 0x1L;
        }

        requestRebind();
    }

    /**
     * Construct
     * @param bindingComponent Binding component
     * @param root Root
     * @param bindings Bindings
     */
    private ListHeaderBindingImpl( final DataBindingComponent bindingComponent, final View root,
                                   final Object[] bindings )
    {
        // Slots: 1 app bar, 2 toolbar, 3 title, 4 list, 5 subtitle.
        super( bindingComponent, root, 0,
               (AppBarLayout ) bindings[ 1 ], (RecyclerView ) bindings[ 4 ],
               (TextView ) bindings[ 3 ], (Toolbar ) bindings[ 2 ],
               (TextView ) bindings[ 5 ] );

        // Slot 0. The base class has no field for the root.
        this.rootLayout = (ConstraintLayout ) bindings[ 0 ];
        // Only the tagged root has its tag cleared. ID-mapped views keep theirs.
        this.rootLayout.setTag( null );

        setRootTag( root );

        // Replaces the initial -1 with 0x1 and schedules the first pass.
        markDirty();
    }
}
