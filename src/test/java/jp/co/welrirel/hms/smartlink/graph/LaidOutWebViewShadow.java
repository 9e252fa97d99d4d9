/*
 * Routes WebView's setFrame to View's own implementation, called directly through Robolectric's
 * reflector. The frame a parent assigns during layout is then kept, and the measured size is what
 * the parent gave.
 */
package jp.co.welrirel.hms.smartlink.graph;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * A WebView that takes the frame its parent lays it out in, as on a device. Robolectric's WebView
 * has no engine behind it, which leaves every WebView 0 by 0 after layout; the graph screens size
 * their drawing from the WebView's measured size.
 */
@Implements(WebView.class)
public class LaidOutWebViewShadow extends ShadowWebView {
    @RealObject
    private WebView webView;

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        // @Direct calls View.setFrame past the shadow layer, so the call does not come back into
        // this method.
        return reflector(ViewFrame.class, webView).setFrame(left, top, right, bottom);
    }

    @ForType(View.class)
    interface ViewFrame {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }
}
