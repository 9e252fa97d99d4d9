/*
 * Base class for fragments whose layout comes from the "resId" argument. onCreateView inflates
 * that layout, routes both the ViewIds.S1 view's click and the hardware back key to the host
 * activity's onBackRequested, then passes the root to the subclass through onViewReady before
 * returning it. Loaded device state reaches subclasses later through onSettingsLoaded. The nested
 * interfaces are contracts the hosting activity must implement, because subclasses cast
 * getActivity() to them.
 */
package app.aircon;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.sytalin.PropertyRequest;

import jp.co.welrirel.hms.smartlink.activity.BaseActivity;

import smartlink.appliance.Appliance;
import smartlink.appliance.ExpiringBase;
import smartlink.appliance.Logger;
import smartlink.appliance.ViewIds;

public abstract class BaseFragment extends Fragment {
    /**
     * Read from the "resId" argument on each onCreateView call.
     */
    private int layoutResId;

    /**
     * The back handlers cast the activity to this type, so an activity that does not implement it
     * gets a ClassCastException on the first back press.
     */
    public interface ScreenHost {
        Appliance getDeviceInfo();
        void onBackRequested();
    }

    /**
     * Contract used by ControlPanelFragment to read device info and default values and to send the
     * chosen settings.
     */
    public interface ControlHost {
        Appliance getDeviceInfo();

        String getSavedModeCode();

        void dismissProgress();

        void sendSettings(int value, float val2, int value3);

        String getDefaultValue(int value, int value2);

        void showProgress(String message);

        void showMessage(String str, BaseActivity.MessageCallback listener);

        String getSavedFanCode();

        String getSavedSwingCode();

        View findButton(int value);

        void onBackRequested();
    }

    public interface UserActionCallback {
        void onUserAction();
    }

    public interface RefreshCallback {
        void onRefresh();
    }

    public interface CommandSender {
        void sendCommand(PropertyRequest request);
    }

    @Override
    public void onActivityCreated(Bundle b) {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), ">> onActivityCreated <<");
        }

        super.onActivityCreated(b);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        // requireArguments throws IllegalStateException when no arguments were set, so instances
        // must come from the newInstance factories, which put "resId".
        Bundle args = requireArguments();
        layoutResId = args.getInt("resId");
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), ">> onCreateView <<");
        }
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        View root = inflater.inflate(layoutResId, container, false);
        final int id = ViewIds.S1;
        // Every layout passed as "resId" must contain a ViewGroup with this id, or the cast or the
        // listener call fails.
        ViewGroup backButton = (ViewGroup)root.findViewById(id);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ScreenHost host = (ScreenHost)getActivity();
                host.onBackRequested();
            }
        });
        // The root must be focusable in touch mode, or it never receives key events and the back
        // key listener below never runs.
        root.setFocusableInTouchMode(true);
        root.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int code, KeyEvent evt) {
                // Back is consumed on both down and up, but the host is told only on ACTION_UP, so
                // one press gives one onBackRequested call; other keys return false and pass on.
                if (code == KeyEvent.KEYCODE_BACK) {
                    if (evt.getAction() == KeyEvent.ACTION_UP) {
                        ScreenHost host = (ScreenHost)getActivity();
                        host.onBackRequested();
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });
        // getView() is still null at this point, so subclasses must look up views on the passed
        // root rather than through requireView().
        onViewReady(root);
        return root;
    }

    public abstract void onViewReady(View view);
    public abstract void onSettingsLoaded(ExpiringBase settings);
}
