/*
 * Groups a context, an item list, a saved-state Bundle and a callback into private final fields,
 * set only by the constructor; the class exposes no accessors for them.
 */
package app.state;

import android.content.Context;
import android.os.Bundle;

import java.util.List;

import app.common.StateCallback;

public class StateHolder {

  private final Context context;
  private final List items;
  private final Bundle savedState;
  private final StateCallback callback;

  public StateHolder(Context context, List items, Bundle savedState, StateCallback callback) {
    this.context = context;
    this.items = items;
    this.savedState = savedState;
    this.callback = callback;
  }
}
