/*
 * Drives a list screen's toolbar title, title view and action button from two nullable flags,
 * primary and secondary. setPrimary, setSecondary and markDirty record bits 0x1, 0x2 and 0x4 in
 * dirtyFlags under the object's lock and request a rebind. executeBindings takes and clears the
 * bits and applies only the views whose inputs changed. Primary alone sets the title view's
 * visibility and picks the toolbar title string, while the action button shows only when primary
 * and secondary are both true; a null flag counts as false.
 */
package ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

import app.resources.BindingIds;
import app.resources.StringIds;
import app.resources.ViewIds;

/**
 * Content list binding implementation
 */
public class ContentListBindingImpl extends ContentListBinding
{
    /*
     * View ids
     */
    private static final SparseIntArray viewIds = new SparseIntArray();

    /**
     * Dirty flags
     */
    private long dirtyFlags = -1;

    /*
     * Array of view ids
     */
    static
    {
        // Views found by these ids fill binding slots 4 to 7; slots 0 to 3 (root layout, toolbar,
        // title view, action button) are not listed here.
        viewIds.put( ViewIds.contentAppBar, 4 );
        viewIds.put( ViewIds.scrollView, 5 );
        viewIds.put( ViewIds.titleText, 6 );
        viewIds.put( ViewIds.recyclerView, 7 );
    }


    /**
     * Construct
     * @param bindingComponent Binding component
     * @param root Root
     */
    public ContentListBindingImpl( final DataBindingComponent bindingComponent, final View root )
    {
        // Eight slots are used. Slot 6, the view with ViewIds.titleText, becomes subtitleView,
        // while titleView is slot 2.
        this( bindingComponent, root, mapBindings( bindingComponent, root, 8, null, viewIds ) );
    }

    /**
     * Execute bindings
     */
    @Override
    protected void executeBindings()
    {
        long dirtyFlags;
        int titleVisibility = 0;
        String toolbarTitle = null;

        boolean primaryTemp = false;
        int buttonVisibility = 0;
        boolean secondaryTemp = false;


        synchronized( this )
        {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }

        final Boolean primary = this.primary;
        final Boolean secondary = this.secondary;

        // Mask 0x7 matches any change at all, since the button depends on both flags; mask 0x5
        // below covers only a primary change or a full rebind.
        if( (dirtyFlags & 0x7L) != 0 )
        {
            primaryTemp = safeUnbox( primary );

            if( (dirtyFlags & 0x7L) != 0 )
            {
                if( primaryTemp )
                {
                    // The extra bits from 0x8 upward are set only on this local copy and record
                    // which branch was taken. Of them, only 0x40 is read again, to decide whether
                    // secondary is needed.
                    dirtyFlags |= 0x40L;
                }

                else
                {
                    dirtyFlags |= 0x20L;
                }
            }

            if( (dirtyFlags & 0x5L) != 0 )
            {
                if( primaryTemp )
                {
                    dirtyFlags |= 0x100L;
                    dirtyFlags |= 0x400L;
                }

                else
                {
                    dirtyFlags |= 0x80L;
                    dirtyFlags |= 0x200L;
                }
            }

            if( (dirtyFlags & 0x5L) != 0 )
            {
                toolbarTitle = this.toolbar.getResources().getString(
                    primaryTemp? StringIds.listTitlePrimary : StringIds.listTitleDefault );
                titleVisibility = primaryTemp? View.VISIBLE : View.GONE;
            }
        }

        // Secondary is unboxed only when primary was true, since the button result ignores it
        // otherwise.
        if( (dirtyFlags & 0x40L) != 0 )
        {
            secondaryTemp = safeUnbox( secondary );
        }

        if( (dirtyFlags & 0x7L) != 0 )
        {
            // Example: primary true and secondary null give false here, so the button is GONE
            // while the title view stays VISIBLE with the primary title string.
            secondaryTemp = primaryTemp && secondaryTemp;

            if( (dirtyFlags & 0x7L) != 0 )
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

            buttonVisibility = secondaryTemp? View.VISIBLE : View.GONE;
        }

        if( (dirtyFlags & 0x7L) != 0 )
        {
            this.actionButton.setVisibility( buttonVisibility );
        }

        if( (dirtyFlags & 0x5L) != 0 )
        {
            this.titleView.setVisibility( titleVisibility );
            this.toolbar.setTitle( toolbarTitle );
        }
    }

    /**
     * Check if has pending binding
     * @return true if has pending binding, false otherwise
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

        notifyPropertyChanged( BindingIds.secondary );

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

        notifyPropertyChanged( BindingIds.primary );

        super.requestRebind();
    }

    /**
     * Mark as dirty
     */
    public void markDirty()
    {
        synchronized( this )
        {
            // Assigns rather than ORs, replacing the initial -1 with the full-rebind bit so the
            // first pass applies every view.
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
    private ContentListBindingImpl( final DataBindingComponent bindingComponent, final View root,
                                    final Object[] bindings )
    {
        super( bindingComponent, root, 0, (RecyclerView ) bindings[ 7 ], (Button ) bindings[ 3 ],
               (AppBarLayout ) bindings[ 4 ], (TextView ) bindings[ 2 ], (TextView ) bindings[ 6 ],
               (Toolbar ) bindings[ 1 ], (NestedScrollView ) bindings[ 5 ],
               (ConstraintLayout ) bindings[ 0 ] );

        // Tags are cleared on the root and on the three views that executeBindings updates.
        this.actionButton.setTag( null );
        this.titleView.setTag( null );
        this.toolbar.setTag( null );
        this.rootLayout.setTag( null );

        setRootTag( root );

        markDirty();
    }
}
