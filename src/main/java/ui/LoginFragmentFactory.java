/*
 * Builds the fragment that shows the member login layout. Tapping its button makes the hosting
 * activity's CloudLinkManager rebind to that activity and run startStep1.
 */
package ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.welrirel.android.cocoroapp.cocoromembers.cocoroid.CloudLinkManager;
import jp.co.welrirel.android.cocoroapp.cocoromembers.cocoroid.CocoroIDLoginActivity;
import jp.co.welrirel.hms.smartlink.R;

/**
 * The member login screen: its button opens the member sign-in page (step 1 of the link).
 */
public class LoginFragmentFactory {

    public static Fragment create(CloudLinkManager helper) {
        return new LoginFragment();
    }

    public static class LoginFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            View view = inflater.inflate(R.layout.member_login, container, false);
            view.findViewById(R.id.member_login_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The fragment must sit in the login activity; any other host makes this cast
                    // throw ClassCastException.
                    CocoroIDLoginActivity activity = (CocoroIDLoginActivity) getActivity();
                    CloudLinkManager helper = activity.getHelper();
                    // Unbinds before binding, so when startStep1 runs the helper is attached to
                    // this activity and not to one from an earlier tap.
                    helper.unbindCustomTabs();
                    helper.bindCustomTabs(activity);
                    helper.startStep1();
                }
            });
            return view;
        }
    }
}
