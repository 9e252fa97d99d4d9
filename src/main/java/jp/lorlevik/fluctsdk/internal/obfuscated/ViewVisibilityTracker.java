/*
 * Watches one view and reports its visible ratio, the pause state of its activity, whether it is
 * shown and whether it is detached, calling the listener only when one of these four values
 * changes. A draw listener on the activity's decor view and application-wide activity lifecycle
 * callbacks both feed update. Lifecycle events pass an explicit paused flag, while draws read it
 * from the activity's lifecycle. The activity is looked up from the view on every call, so
 * startTracking and stopTracking return false and register or unregister nothing when the view has
 * no activity.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

import androidx.core.util.ObjectsCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import jp.lorlevik.fluctsdk.LorlevikUtils;

public class ViewVisibilityTracker {

    public interface VisibilityListener {

        public void onVisibilityChanged(float ratio, boolean paused, boolean shown, boolean detached);

    }

    private final View view;
    private final RatioCalculator ratioTracker;

    private VisibilityListener listener;

    // Internal stats
    private Float lastRatio;
    /**
     * Boxed, like the other stored values, so that null means nothing reported yet; reset clears
     * all four.
     */
    private Boolean paused;
    private Boolean lastShown;
    private Boolean lastDetached;

    /**
     * Runs on each draw of the decor view's tree, leaving update to work out the paused state
     * itself.
     */
    private final ViewTreeObserver.OnDrawListener drawListener = new ViewTreeObserver.OnDrawListener() {

        @Override
        public void onDraw() {
            update(null);
        }

    };

    /**
     * Registered on the whole application, so callbacks arrive for every activity. Each handler
     * compares the activity against the view's own activity and ignores the rest.
     */
    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (getActivity() == activity) {
                update(false);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (getActivity() == activity) {
                update(true);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Destroying the view's activity unregisters both listeners, so the application no
            // longer holds these callbacks after that activity ends.
            if (getActivity() == activity) {
                stopTracking();
            }
        }

    };

    public ViewVisibilityTracker(View view) {
        this(view, new ViewMetricsProvider(view));
    }


    private Activity getActivity() {
        return ActivityResolver.findActivity(view);
    }

    private Window getWindow() {
        Activity activity = getActivity();
        return activity != null ? activity.getWindow() : null;
    }

    private Application getApplication() {
        Activity activity = getActivity();
        return activity != null ? activity.getApplication() : null;
    }

    private View getDecorView() {
        Window window = getWindow();
        return window != null ? window.getDecorView() : null;
    }

    private ViewTreeObserver getViewTreeObserver() {
        View decorView = getDecorView();
        return decorView != null ? decorView.getViewTreeObserver() : null;
    }

    public ViewVisibilityTracker(View view, ViewMetricsProvider metrics) {
        this.view = view;
        this.ratioTracker = new RatioCalculator(view, metrics);
    }

    private void update(Boolean paused) {
        // A null paused value means no lifecycle event drove this call, so the flag is read from
        // the activity instead.
        if (paused == null) {
            paused = isActivityPaused();
        }

        float ratio = ratioTracker.calculateRatio();
        boolean shown = isShown();
        boolean detached = isDetached();

        try {
            // All four values are compared with the stored ones. After reset the stored values are
            // null and never equal a fresh value, so the first update after reset always reaches
            // the listener.
            if (!(ObjectsCompat.equals(lastRatio, ratio)
                    && ObjectsCompat.equals(this.paused, paused)
                    && ObjectsCompat.equals(lastShown, shown)
                    && ObjectsCompat.equals(lastDetached, detached))) {
                VisibilityListener listener = this.listener;
                if (listener != null) {
                    listener.onVisibilityChanged(ratio, paused, shown, detached);
                }
            }
        } finally {
            // Stored in a finally block, so the new values are kept even if the listener throws,
            // and the same state is not reported again.
            lastRatio = ratio;
            this.paused = paused;
            lastShown = shown;
            this.lastDetached = detached;
        }
    }

    public void setListener(VisibilityListener listener) {
        this.listener = listener;
    }

    private boolean isDetached() {
        return LorlevikUtils.isDetached(view);
    }

    private boolean isActivityPaused() {
        Activity activity = getActivity();
        if (activity instanceof FragmentActivity) {
            FragmentActivity fragmentActivity = (FragmentActivity) activity;

            // isAtLeast(RESUMED) is false for STARTED, CREATED, INITIALIZED and DESTROYED, so all
            // of these count as paused.
            return !fragmentActivity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
        }
        // Any other activity type, or no activity at all, is reported as not paused.
        return false;
    }

    private boolean isShown() {
        return view.isShown();
    }

    public ScreenSize getRatio() {
        return ratioTracker.getViewability();
    }

    public void reset() {
        this.paused = null;
        this.lastRatio = null;
        this.lastShown = null;
        this.lastDetached = null;

        // Clearing first makes this update report the current state even if nothing has changed.
        update(null);
    }

    public boolean startTracking() {
        ViewTreeObserver observer = getViewTreeObserver();
        Application application = getApplication();

        // Both the decor view's observer and the application are needed; if either is missing,
        // nothing is registered and false is returned.
        if (observer != null && application != null) {
            observer.addOnDrawListener(drawListener);
            application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
            return true;
        }
        return false;
    }

    public boolean stopTracking() {
        ViewTreeObserver observer = getViewTreeObserver();
        Application application = getApplication();

        // Unregisters only while the view still resolves to an activity; otherwise it returns
        // false and leaves any earlier registrations in place.
        if (observer != null && application != null) {
            observer.removeOnDrawListener(drawListener);
            application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            return true;
        }
        return false;
    }

}
