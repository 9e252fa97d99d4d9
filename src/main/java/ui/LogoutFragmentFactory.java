/*
 * Builds the fragment that shows the member logout layout with the stored member name. Tapping its
 * button rebinds the hosting activity's CloudLinkManager to that activity and calls unlink.
 */
package ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.co.welrirel.android.cocoroapp.cocoromembers.cocoroid.CloudLinkManager;
import jp.co.welrirel.android.cocoroapp.cocoromembers.cocoroid.CocoroIDLoginActivity;
import jp.co.welrirel.android.cocoroapp.cocoromembers.cocoroid.CocoroIdPrefs;
import jp.co.welrirel.hms.smartlink.R;

/**
 * The signed-in member screen: who is signed in, and a button that signs out (unlink).
 */
public class LogoutFragmentFactory {

    public static Fragment create(CloudLinkManager helper) {
        return new LogoutFragment();
    }

    public static class LogoutFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The name is read on each view creation, so coming back to the screen shows the name
            // stored now.
            View view = inflater.inflate(R.layout.member_logout, container, false);
            // A missing name is passed as an empty string, so the formatted label never shows the
            // word null.
            String name = CocoroIdPrefs.getCocoroName(getActivity());
            ((TextView) view.findViewById(R.id.member_account_name)).setText(
                    getString(R.string.member_account_label, name == null ? "" : name));
            view.findViewById(R.id.member_logout_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same cast and rebinding as on the login screen: the host must be the login
                    // activity, and the helper is reattached to it before unlink runs.
                    CocoroIDLoginActivity activity = (CocoroIDLoginActivity) getActivity();
                    CloudLinkManager helper = activity.getHelper();
                    helper.unbindCustomTabs();
                    helper.bindCustomTabs(activity);
                    helper.unlink();
                }
            });
            return view;
        }
    }
}
