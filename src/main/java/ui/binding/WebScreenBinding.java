/*
 * Declares the views of a screen with a web view, two toolbars, a button and two app bars. It also
 * holds four nullable inputs whose setters a subclass implements to update those views.
 */
package ui.binding;

import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.AppBarLayout;

import jp.co.welrirel.android.cocoro.wlanap.common.WebViewWithScrollCallback;

/**
 * Web screen binding
 */
public abstract class WebScreenBinding extends ViewDataBinding
{
    public final AppBarLayout appBar;
    public final Button button;
    public final Toolbar navToolbar;
    public final Toolbar actionToolbar;
    public final WebViewWithScrollCallback webView;
    public final AppBarLayout footerAppBar;

    /**
     * Inputs are stored by the setters and read during binding; each one may be null.
     */
    protected String title;
    protected Boolean visible;
    protected Boolean active;
    protected Boolean highlighted;

    /**
     * The subclass finds and casts the views and passes them in; this constructor only stores
     * them.
     */
    protected WebScreenBinding(
        Object bindingComponent, View root, int localFieldCount, AppBarLayout appBar, Button button,
        Toolbar navToolbar, Toolbar actionToolbar, WebViewWithScrollCallback webView, AppBarLayout footerAppBar )
    {
        super( bindingComponent, root, localFieldCount );
        this.appBar = appBar;
        this.button = button;
        this.navToolbar = navToolbar;
        this.actionToolbar = actionToolbar;
        this.webView = webView;
        this.footerAppBar = footerAppBar;
    }
    /**
     * Implementations store the value, set a dirty bit and request a rebind.
     */
    public abstract void setHighlighted( Boolean highlighted );

    public abstract void setActive( Boolean active );

    public abstract void setTitle( String title );

    public abstract void setVisible( Boolean visible );
}
