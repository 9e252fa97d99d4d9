/*
 * Callback that ViewInfoProvider.forEachRootView invokes for each root view, passing along the
 * provider itself.
 */
package app.viewtree;

import android.view.View;

import org.json.JSONObject;

/**
 * Called once for every root view a ViewInfoProvider finds.
 */
public interface RootViewVisitor {
    void visit(View root, ViewInfoProvider provider, JSONObject pi);
}
