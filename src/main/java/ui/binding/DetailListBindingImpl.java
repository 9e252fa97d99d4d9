/*
 * Shows or hides a detail list's footer and subtitle text views from two nullable flags: primary
 * drives the footer and secondary the subtitle, each on its own. The setters and markDirty set
 * bits 0x1, 0x2 and 0x4 in dirtyFlags under the object's lock, notify a property id and request a
 * rebind. executeBindings takes and clears the bits and updates only the view whose flag changed.
 * A null flag counts as false, so its view is GONE.
 */
package ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

import app.resources.BindingIds;
import app.resources.ViewIds;

/**
 * Detail list binding implementation
 */
public class DetailListBindingImpl extends DetailListBinding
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
    private final ConstraintLayout rootLayout2;


    /*
     * Static initializer to set view ids
     */
    static
    {
        // Id-mapped views fill slots 3 to 7; slots 0 to 2 (outer root, subtitle, footer) are not
        // listed here.
        viewIds.put( ViewIds.appBar, 3 );
        viewIds.put( ViewIds.toolbar, 4 );
        viewIds.put( ViewIds.contentLayout, 5 );
        viewIds.put( ViewIds.titleText, 6 );
        viewIds.put( ViewIds.recyclerView, 7 );
    }


    /**
     * Construct
     * @param bindingComponent Binding component
     * @param root Root
     */
    public DetailListBindingImpl( final DataBindingComponent bindingComponent, final View root )
    {
        // Eight slots are used. The base class's rootLayout is slot 5 (ViewIds.contentLayout),
        // while the outer layout in slot 0 is kept separately in rootLayout2.
        this( bindingComponent, root, mapBindings( bindingComponent, root, 8, null, viewIds ) );
    }

    /**
     * Execute bindings
     */
    @Override
    protected void executeBindings()
    {
        long dirtyFlags;
        int footerViewVisibility = 0;
        int subtitleViewVisibility = 0;

        boolean primaryTemp = false;
        boolean secondaryTemp = false;


        synchronized( this )
        {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }

        final Boolean primary = this.primary;
        final Boolean secondary = this.secondary;

        // Mask 0x5 means a primary change or a full rebind, and mask 0x6 below means a secondary
        // change or a full rebind, so setting one flag never touches the other view.
        if( (dirtyFlags & 0x5L) != 0 )
        {
            primaryTemp = safeUnbox( primary );

            if( (dirtyFlags & 0x5L) != 0 )
            {
                if( primaryTemp )
                {
                    // Bits 0x8 to 0x40 go only into this local copy; they lie outside masks 0x5
                    // and 0x6, so they never satisfy them.
                    dirtyFlags |= 0x40L;
                }

                else
                {
                    dirtyFlags |= 0x20L;
                }
            }

            footerViewVisibility = primaryTemp? View.VISIBLE : View.GONE;
        }

        if( (dirtyFlags & 0x6L) != 0 )
        {
            secondaryTemp = safeUnbox( secondary );

            if( (dirtyFlags & 0x6L) != 0 )
            {
                if( secondaryTemp )
                {
                    dirtyFlags |= 0x10L;
                }

                else
                {
                    dirtyFlags |= 0x8L;
                }
            }

            // Example: setSecondary(true) leaves only bit 0x2, so just this branch runs and only
            // subtitleView becomes VISIBLE, while the footer keeps its state.
            subtitleViewVisibility = secondaryTemp? View.VISIBLE : View.GONE;
        }

        if( (dirtyFlags & 0x6L) != 0 )
        {
            this.subtitleView.setVisibility( subtitleViewVisibility );
        }

        if( (dirtyFlags & 0x5L) != 0 )
        {
            this.footerView.setVisibility( footerViewVisibility );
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
     * Set secondary
     * @param secondary Secondary
     */
    @Override
    public void setSecondary( final Boolean secondary )
    {
        this.secondary = secondary;

        synchronized( this )
        {
            this.dirtyFlags |= 0x2L;
        }

        // Listeners see BindingIds.subtitleVisible for this setter and BindingIds.footerVisible
        // from setPrimary.
        notifyPropertyChanged( BindingIds.subtitleVisible );

        super.requestRebind();
    }

    /**
     * Set primary
     * @param primary Primary
     */
    @Override
    public void setPrimary( final Boolean primary )
    {
        this.primary = primary;

        synchronized( this )
        {
            this.dirtyFlags |= 0x1L;
        }

        notifyPropertyChanged( BindingIds.footerVisible );

        super.requestRebind();
    }

    /**
     * Mark as dirty
     */
    public void markDirty()
    {
        synchronized( this )
        {
            // Assigns rather than ORs, so the initial -1 becomes the full-rebind bit that makes
            // the first pass set both views.
            this.dirtyFlags = 0x4L;
        }

        requestRebind();
    }

    /**
     * Construct
     * @param bindingComponent Binding component
     * @param root Root
     * @param bindings Bindings
     */
    private DetailListBindingImpl( final DataBindingComponent bindingComponent, final View root,
                                   final Object[] bindings )
    {
        super( bindingComponent, root, 0,
               (AppBarLayout ) bindings[ 3 ], (RecyclerView ) bindings[ 7 ],
               (TextView ) bindings[ 6 ], (Toolbar ) bindings[ 4 ],
               (TextView ) bindings[ 1 ], (TextView ) bindings[ 2 ],
               (ConstraintLayout ) bindings[ 5 ] );

        this.subtitleView.setTag( null );
        this.footerView.setTag( null );
        // The outer layout in slot 0 is held here because the base class's rootLayout field takes
        // slot 5.
        this.rootLayout2 = (ConstraintLayout ) bindings[ 0 ];
        this.rootLayout2.setTag( null );

        setRootTag( root );

        markDirty();
    }
}
