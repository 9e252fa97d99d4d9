/*
 * Wraps a fragment so it can be walked like an activity. getView gives its root view, and
 * getFragments gives its children, wrapped again on every call.
 */
package jp.lorlevik.fluctsdk.shared.fragment;

import android.view.View;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment seen by the ad view: its root view and its child fragments. Two wrappers of the same
 * fragment are equal.
 */
public class FragmentWrapper<T extends Fragment> {
    private final T fragment;

    public FragmentWrapper(T fragment) {
        this.fragment = fragment;
    }

    public View getView() {
        return fragment.getView();
    }

    public List<FragmentWrapper<Fragment>> getFragments() {
        List<FragmentWrapper<Fragment>> children = new ArrayList<>();
        // The child fragment manager is asked for only once the fragment is added; otherwise the
        // list is empty.
        if (fragment.isAdded()) {
            for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
                children.add(new FragmentWrapper<>(child));
            }
        }
        return children;
    }

    @Override
    public boolean equals(Object o) {
        // Identity of the wrapped fragment decides equality, not its equals method; this matches
        // hashCode, so wrappers work as set and map keys.
        return o instanceof FragmentWrapper && ((FragmentWrapper<?>) o).fragment == fragment;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(fragment);
    }
}
