/*
 * Binds one MenuEntry to a card view: the entry's click listener, label and icon resource go onto
 * the card, its title text and its icon view. The setter and the constructor record work as bits
 * in dirtyFlags under the object's lock and then request a rebind. executeBindings later takes and
 * clears those bits and pushes the entry's values to the views. Bit 0x1 marks a new view model and
 * bit 0x2 a full rebind.
 */
package ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingComponent;

import androidx.databinding.adapters.TextViewBindingAdapter;
import app.resources.BindingIds;
import app.ui.MenuEntry;

/**
 * Card item binding
 */
public class CardItemBindingImpl extends CardItemBinding
{
    /**
     * View ID
     */
    private static final SparseIntArray viewIds = null;

    /**
     * Dirty flags
     */
    private long dirtyFlags = -1;


    /**
     * Construct
     * @param bindingComponent Binding component
     * @param root Root
     */
    public CardItemBindingImpl( final DataBindingComponent bindingComponent, final View root )
    {
        // Three binding slots and no id map: slot 0 is the card, slot 1 the icon and slot 2 the
        // title, as the private constructor casts them.
        this( bindingComponent, root, mapBindings( bindingComponent, root, 3, null, viewIds ) );
    }

    /**
     * Execute bindings
     */
    @Override
    protected void executeBindings()
    {
        final long dirtyFlags;
        int iconRes = 0;
        String label = null;
        View.OnClickListener clickListener = null;

        synchronized( this )
        {
            dirtyFlags = this.dirtyFlags;
            // Flags are copied and cleared together under the lock, so a setter running after this
            // point sets fresh bits that the next pass picks up.
            this.dirtyFlags = 0;
        }

        final MenuEntry viewModel = this.viewModel;

        if( (dirtyFlags & 0x3L) != 0 )
        {
            // With a null view model the defaults stay, so the card loses its listener, the title
            // gets null text and the icon is bound with resource 0.
            if( viewModel != null )
            {
                iconRes = viewModel.getIconRes();
                label = viewModel.getLabel();
                clickListener = viewModel.getClickListener();
            }
        }

        if( (dirtyFlags & 0x3L) != 0 )
        {
            this.cardView.setOnClickListener( clickListener );
            TextViewBindingAdapter.setText( this.titleView, label );
            MenuEntry.bindIcon( this.iconView, iconRes );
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
     * Set view model
     * @param viewModel View model
     */
    @Override
    public void setViewModel( final MenuEntry viewModel )
    {
        this.viewModel = viewModel;

        synchronized( this )
        {
            this.dirtyFlags |= 0x1L;
        }

        notifyPropertyChanged( BindingIds.viewModel );

        super.requestRebind();
    }

    /**
     * Mark dirty
     */
    public void markDirty()
    {
        synchronized( this )
        {
            // Assigns rather than ORs, so the initial -1 is replaced by the single full-rebind
            // bit.
            this.dirtyFlags = 0x2L;
        }

        requestRebind();
    }

    /**
     * Construct
     * @param bindingComponent Binding component
     * @param root Root
     * @param bindings Bindings
     */
    private CardItemBindingImpl( final DataBindingComponent bindingComponent, final View root,
                                 final Object[] bindings )
    {
        super( bindingComponent, root, 0, (CardView ) bindings[ 0 ], (TextView ) bindings[ 2 ],
               (ImageView ) bindings[ 1 ] );

        this.cardView.setTag( null );
        this.titleView.setTag( null );
        this.iconView.setTag( null );

        setRootTag( root );

        markDirty();
    }
}
