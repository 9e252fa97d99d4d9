/*
 * Describes single views as JSON and drives a RootViewVisitor over the screen's root views.
 */
package app.viewtree;

import android.view.View;

import org.json.JSONObject;

/**
 * Describes views as JSON and walks the root views of the screen.
 */
public interface ViewInfoProvider {
    JSONObject captureViewInfo(View view);

    void forEachRootView(View v, JSONObject pi, RootViewVisitor visitor, boolean force_refresh);
}
