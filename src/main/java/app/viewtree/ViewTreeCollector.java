/*
 * Gathers the distinct root views of the views registered in ViewRegistry that are currently
 * shown, orders them by elevation from lowest to highest, and hands each root, together with the
 * wrapped delegate, to a visitor. captureViewInfo itself returns all-zero bounds.
 */
package app.viewtree;

import android.view.View;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;

import org.json.JSONObject;

import managed.ManagedView;

import viewutil.ViewBounds;
import viewutil.ViewUtils;

import registry.ViewRegistry;

public class ViewTreeCollector implements ViewInfoProvider {
    private final ViewInfoProvider delegate;

    public ViewTreeCollector(ViewInfoProvider delegate) {
        this.delegate = delegate;
    }

    @Override
    public JSONObject captureViewInfo(View view) {
        return ViewBounds.of(0, 0, 0, 0);
    }

    ArrayList<View> collectRootViews() {
        ArrayList<View> root_views = new ArrayList<>();
        ViewRegistry reg = ViewRegistry.getInstance();

        if (reg != null) {
            Collection<ManagedView> views = reg.getViews();
            // Keys are compared by identity, so a root view object shared by several registered
            // views is taken once.
            IdentityHashMap<View, View> visited = new IdentityHashMap<>(views.size() * 2 + 3);

            for (ManagedView wrapper : views) {
                View v = wrapper.getView();

                // 表示中のビューのみ対象
                if (v == null || !ViewUtils.isShown(v)) continue;

                View root = v.getRootView();
                if (root == null || visited.containsKey(root)) continue;
                visited.put(root, root);

                // elevation の昇順になる位置に挿入する
                float newZ = ViewUtils.elevation(root);
                int pos = root_views.size();
                // Insertion step: walk back past roots with a greater elevation, stopping on a
                // tie, so equal elevations keep registry order. Example: with elevations [0, 4]
                // and a new root at 2, pos goes from 2 to 1, giving [0, 2, 4].
                while (pos > 0 && ViewUtils.elevation(root_views.get(pos - 1)) > newZ) {
                    pos--;
                }
                root_views.add(pos, root);
            }
        }

        return root_views;
    }

    @Override
    public void forEachRootView(View v, JSONObject pi, RootViewVisitor visitor, boolean force_refresh) {
        for (View root : collectRootViews()) {
            visitor.visit(root, delegate, pi);
        }
    }
}
