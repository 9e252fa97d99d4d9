/*
 * Holds a WebView through a weak reference, so this holder does not keep it from being garbage
 * collected.
 */
package app.refs;

import android.webkit.WebView;

import java.lang.ref.WeakReference;

public class WebViewRef extends WeakReference {
  public WebViewRef(WebView view) {
    super(view);
  }
}
