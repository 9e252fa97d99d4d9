/*
 * Applies four nullable inputs to a web screen's views: active picks the button's label and text
 * size from resources, highlighted enables the button, visible shows or hides the top app bar, and
 * title sets the action toolbar's title. Each setter sets its dirty bit under the object's lock,
 * notifies its property id and requests a rebind. executeBindings takes and clears the bits and
 * applies only the groups whose bit, or the full-rebind bit 16, is set. A null Boolean counts as
 * false.
 */
package ui.binding;

import android.content.res.Resources;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;

import com.google.android.material.appbar.AppBarLayout;

import androidx.databinding.adapters.TextViewBindingAdapter;
import app.resources.BindingIds;
import app.resources.DimensionIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import jp.co.welrirel.android.cocoro.wlanap.common.WebViewWithScrollCallback;

/**
 * Web screen binding implementation
 */
public class WebScreenBindingImpl extends WebScreenBinding
{
    /**
     * Id-mapped views fill slots 4 to 6 (footer app bar, web view, navigation toolbar); slots 0 to
     * 3 are not listed.
     */
    private static final SparseIntArray viewIds = new SparseIntArray();
    private long dirtyFlags = -1;
    private final ConstraintLayout rootLayout;

    public WebScreenBindingImpl( DataBindingComponent bindingComponent, View root )
    {
        // Seven slots: 0 is the root, 1 the action toolbar, 2 the top app bar and 3 the button,
        // followed by the three mapped views.
        this( bindingComponent, root, mapBindings( bindingComponent, root, 7, null, viewIds ) );
    }

    /**
     * Execute bindings; bits 1, 2, 4 and 8 of the dirty flags stand for
     * active, highlighted, visible and title, bit 16 for a full rebind
     */
    @Override
    protected void executeBindings()
    {
        long dirtyFlags;
        Boolean active;
        boolean visibleValue;
        float buttonTextSize;
        Boolean visible;
        String buttonText;
        Resources resources;
        int dimensionId;
        synchronized( this )
        {
            dirtyFlags = this.dirtyFlags;
            // Copy and clear happen together under the lock, so a setter called during this pass
            // leaves its bit for the next one.
            this.dirtyFlags = 0;
        }

        active = this.active;
        Boolean highlighted = this.highlighted;
        visible = this.visible;
        String title = this.title;
        String toolbarTitle;
        buttonText = null;
        visibleValue = false;
        boolean activeValue;
        boolean buttonEnabled;
        int appBarVisibility;
        boolean hasTitle = false;
        long flags;
        // Each mask is one input bit plus 16: 17 for active, 18 for highlighted, 20 for visible
        // and 24 for title.
        if( (dirtyFlags & 17) != 0 )
        {
            activeValue = safeUnbox( active );
            if( (dirtyFlags & 17) != 0 )
            {
                if( activeValue )
                {
                    dirtyFlags |= 64L;
                    // Bits 32 and up go only into this local copy; they sit above 16 and so never
                    // satisfy any later mask.
                    flags = 1024L;
                }

                else
                {
                    dirtyFlags |= 32L;
                    flags = 512L;
                }

                dirtyFlags |= flags;
            }

            // Example: setActive(true) leaves bit 1, which becomes 1|64|1024 here, so only this
            // group and the button text and size step run, while masks 18, 20 and 24 stay false.
            buttonText = this.button.getResources().getString(
                activeValue? StringIds.buttonLabelActive : StringIds.buttonLabelInactive );
            if( activeValue )
            {
                resources = this.button.getResources();
                dimensionId = DimensionIds.buttonTextSizeActive;
            }

            else
            {
                resources = this.button.getResources();
                dimensionId = DimensionIds.buttonTextSizeInactive;
            }

            buttonTextSize = resources.getDimension( dimensionId );
        }

        else
        {
            // This fallback value, and those for buttonEnabled and appBarVisibility, are never
            // applied, because each apply step below tests the same mask.
            buttonTextSize = 0.0F;
        }

        if( (dirtyFlags & 18) != 0 )
        {
            buttonEnabled = safeUnbox( highlighted );
        }

        else
        {
            buttonEnabled = false;
        }

        if( (dirtyFlags & 20) != 0 )
        {
            visibleValue = safeUnbox( visible );
            if( (dirtyFlags & 20) != 0 )
            {
                if( visibleValue )
                {
                    flags = 256L;
                }

                else
                {
                    flags = 128L;
                }

                dirtyFlags |= flags;
            }

            if( visibleValue )
            {
                // 0 and 8 are View.VISIBLE and View.GONE, so a false or null visible hides the top
                // app bar.
                appBarVisibility = 0;
            }

            else
            {
                appBarVisibility = 8;
            }
        }

        else
        {
            appBarVisibility = 0;
        }

        if( (dirtyFlags & 24) != 0 )
        {
            // Computed only under mask 24; otherwise hasTitle stays false, but the title is not
            // applied then either.
            hasTitle = title != null;
            if( (dirtyFlags & 24) != 0 )
            {
                if( hasTitle )
                {
                    flags = 4096L;
                }

                else
                {
                    flags = 2048L;
                }

                dirtyFlags |= flags;
            }
        }

        if( (dirtyFlags & 24) != 0 )
        {
            // A missing title is shown as an empty one
            if( !hasTitle )
            {
                toolbarTitle = "";
            }

            else
            {
                toolbarTitle = title;
            }
        }

        else
        {
            toolbarTitle = null;
        }

        if( (dirtyFlags & 20) != 0 )
        {
            this.appBar.setVisibility( appBarVisibility );
        }

        if( (dirtyFlags & 18) != 0 )
        {
            this.button.setEnabled( buttonEnabled );
        }

        if( (dirtyFlags & 17) != 0 )
        {
            TextViewBindingAdapter.setText( this.button, buttonText );
            TextViewBindingAdapter.setTextSize( this.button, buttonTextSize );
        }

        if( (dirtyFlags & 24) != 0 )
        {
            // Only the action toolbar gets the title; this class never writes the navigation
            // toolbar.
            this.actionToolbar.setTitle( toolbarTitle );
        }
    }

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

    public void markDirty()
    {
        synchronized( this )
        {
            // Assigns rather than ORs, so the initial -1 becomes bit 16 alone and the first pass
            // applies all four groups.
            this.dirtyFlags = 16;
        }
        requestRebind();
    }

    @Override
    public void setHighlighted( Boolean highlighted )
    {
        // The field is written before the lock is taken; only the flag update is synchronized.
        this.highlighted = highlighted;
        synchronized( this )
        {
            this.dirtyFlags |= 2;
        }
        notifyPropertyChanged( BindingIds.highlighted );
        super.requestRebind();
    }

    @Override
    public void setActive( Boolean active )
    {
        this.active = active;
        synchronized( this )
        {
            this.dirtyFlags |= 1;
        }
        notifyPropertyChanged( BindingIds.active );
        super.requestRebind();
    }

    @Override
    public void setTitle( String title )
    {
        this.title = title;
        synchronized( this )
        {
            this.dirtyFlags |= 8;
        }
        notifyPropertyChanged( BindingIds.title );
        super.requestRebind();
    }

    @Override
    public void setVisible( Boolean visible )
    {
        this.visible = visible;
        synchronized( this )
        {
            this.dirtyFlags |= 4;
        }
        notifyPropertyChanged( BindingIds.visible );
        super.requestRebind();
    }

    private WebScreenBindingImpl( DataBindingComponent bindingComponent, View root, Object[] bindings )
    {
        super( bindingComponent, root, 0, (AppBarLayout)bindings[2], (Button)bindings[3],
               (Toolbar)bindings[6], (Toolbar)bindings[1], (WebViewWithScrollCallback)bindings[5],
               (AppBarLayout)bindings[4] );
        // Tags are cleared on the root and on the three views this class updates.
        this.appBar.setTag( null );
        this.button.setTag( null );
        this.actionToolbar.setTag( null );
        this.rootLayout = (ConstraintLayout)bindings[0];
        this.rootLayout.setTag( null );
        setRootTag( root );
        this.markDirty();
    }

    /**
     * Runs at class initialization, after the viewIds field above is created and before any
     * constructor passes the map to mapBindings.
     */
    static
    {
        viewIds.put( ViewIds.footerAppBar, 4 );
        viewIds.put( ViewIds.webView, 5 );
        viewIds.put( ViewIds.navToolbar, 6 );
    }
}
