/*
 * Gives a uniform view of an activity for the ad view to walk: its content view and, for a
 * FragmentActivity, a snapshot of its top-level fragments, each wrapped as a FragmentWrapper.
 */
package jp.lorlevik.fluctsdk.shared.fragment;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * An activity seen by the ad view: its content root and its top-level fragments. Only a
 * FragmentActivity has fragments here.
 */
public class ActivityWrapper<A extends Activity, F extends FragmentWrapper<?>> {
    private final A activity;
    private final List<F> fragments;

    /**
     * Private, so instances come only from from().
     */
    private ActivityWrapper(A activity, List<F> fragments) {
        this.activity = activity;
        this.fragments = fragments;
    }

    public static ActivityWrapper<Activity, FragmentWrapper<Fragment>> from(Activity activity) {
        List<FragmentWrapper<Fragment>> fragments = new ArrayList<>();
        if (activity instanceof FragmentActivity) {
            // The list is taken once, here; fragments added later are not seen by this wrapper.
            for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                fragments.add(new FragmentWrapper<>(fragment));
            }
        }
        return new ActivityWrapper<>(activity, fragments);
    }

    public List<F> getFragments() {
        return fragments;
    }

    public View getRoot() {
        // android.R.id.content is the frame that holds the content view the activity has set.
        return activity.findViewById(android.R.id.content);
    }
}
