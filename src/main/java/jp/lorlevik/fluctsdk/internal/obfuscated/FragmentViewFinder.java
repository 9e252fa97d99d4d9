/*
 * Finds which fragment hosts a given view. findFragmentForView flattens the Activity's fragment
 * tree and maps each fragment's root view to that fragment. It then walks up from the view through
 * its parents and returns the first fragment whose root it reaches, so the innermost enclosing
 * fragment wins. It throws IllegalStateException when no Activity can be resolved from the view.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import android.app.Activity;
import android.view.View;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.lorlevik.fluctsdk.shared.fragment.ActivityWrapper;
import jp.lorlevik.fluctsdk.shared.fragment.FragmentWrapper;

public class FragmentViewFinder {
	private final View view;

	public
	@NonNull
	List<FragmentWrapper<?>> flattenFragments(
			@NonNull List<? extends FragmentWrapper<?>> fragments
	) {
		// Pre-order traversal: each parent comes before its children, e.g. [A, A's children, B,
		// B's children].
		final List<FragmentWrapper<?>> flattenFragments = new ArrayList<>();
		for (FragmentWrapper<?> fragment : fragments) {
			flattenFragments.add(fragment);
			flattenFragments.addAll(flattenFragments(fragment.getFragments()));
		}
		return flattenFragments;
	}

	public
	@Nullable
	FragmentWrapper<?> findFragmentForView() {
		final List<FragmentWrapper<?>> allFragments =
				flattenFragments(requireActivityWrapper().getFragments());

		// Fragments without a view are left out. If two fragments share a root view, the later one
		// in the list wins.
		final Map<View, FragmentWrapper<?>> viewToFragmentMap = new HashMap<>();
		for (FragmentWrapper<?> fragment : allFragments) {
			final View rootView = fragment.getView();
			if (rootView != null) {
				viewToFragmentMap.put(rootView, fragment);
			}
		}

		View currentView = view;
		// The walk stops at the activity root without checking it, and also when a parent is not a
		// View; both cases return null. The activity wrapper is resolved again on every step of
		// the loop.
		while (!androidx.core.util.ObjectsCompat.equals(currentView, requireActivityWrapper().getRoot())) {
			final FragmentWrapper<?> fragment = viewToFragmentMap.get(currentView);
			if (fragment != null) {
				return fragment;
			}
			final ViewParent parent = currentView.getParent();
			if (parent instanceof View) {
				currentView = (View) parent;
			} else {
				break;
			}
		}
		return null;
	}

	public FragmentViewFinder(@NonNull View view) {
		this.view = view;
	}

	@Nullable
	private ActivityWrapper<? extends Activity, ? extends FragmentWrapper<?>> findActivityWrapper() {
		final Activity activity = ActivityResolver.findActivity(view);
		if (activity == null) {
			return null;
		}
		return ActivityWrapper.from(activity);
	}

	@NonNull
	private ActivityWrapper<? extends Activity, ? extends FragmentWrapper<?>> requireActivityWrapper() {
		final ActivityWrapper<? extends Activity, ? extends FragmentWrapper<?>> activityWrapper = findActivityWrapper();
		if (activityWrapper == null) {
			throw new IllegalStateException();
		}
		return activityWrapper;
	}
}
