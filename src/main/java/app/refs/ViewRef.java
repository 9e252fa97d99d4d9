/*
 * Holds a View through a weak reference, so this holder does not keep the view from being garbage
 * collected.
 */
package app.refs;

import android.view.View;

import java.lang.ref.WeakReference;

public class ViewRef extends WeakReference {
  public ViewRef(View view) {
    super(view);
  }
}
