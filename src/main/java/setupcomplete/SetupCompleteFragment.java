/*
 * Builds the closing screen from two arguments. newInstance stores the eoj and product name in the
 * fragment's Bundle, and onCreateView reads them back to choose an ApplianceType whose name fills
 * the message. The button records the result through ApplianceSettings and only then finishes the
 * host activity.
 */
package setupcomplete;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.net.ApplianceSettings;
import app.resources.RawIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.ui.ApplianceType;
import app.ui.BaseFragment;

/**
 * Done screen of the AP-mode setup: the appliance has taken the home Wi-Fi settings and joins the
 * home network by itself. OK ends the setup with result code 2.
 */
public class SetupCompleteFragment extends BaseFragment {
    public static final String TAG = "setupComplete";

    private static final String EXTRA_KEY_EOJ = "extra_key_eoj";
    /**
     * Both the put and the get go through these two constants, so the literal values only need to
     * match each other.
     */
    private static final String EXTRA_KEY_PRODUCTNAME = "extra_key_produce_name";

    /**
     * The values travel in setArguments because the system restores a fragment's arguments when it
     * re-creates the fragment, while fields set on the instance would be lost. Either string may
     * be null, since putString takes null.
     */
    public static SetupCompleteFragment newInstance(String eoj, String productName) {
        SetupCompleteFragment fragment = new SetupCompleteFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_KEY_EOJ, eoj);
        args.putString(EXTRA_KEY_PRODUCTNAME, productName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(RawIds.fragmentSetupComplete, container, false);
        Toolbar toolbar = (Toolbar) view.findViewById(ViewIds.toolbar);
        toolbar.setTitle(StringIds.setupCompleteTitle);
        ((AppCompatActivity) requireActivity()).setSupportActionBar(toolbar);

        // Assumes the fragment came from newInstance. Without arguments, args is null and the next
        // line throws.
        Bundle args = getArguments();
        // Both strings go to fromModel exactly as stored, null included.
        ApplianceType type = ApplianceType.fromModel(args.getString(EXTRA_KEY_EOJ), args.getString(EXTRA_KEY_PRODUCTNAME));
        TextView message = (TextView) view.findViewById(ViewIds.setupCompleteMessage);
        // setupCompleteMessage is used as a format string, and the type's display name is its
        // single argument.
        message.setText(getString(StringIds.setupCompleteMessage, type.getName(requireContext())));

        view.findViewById(ViewIds.setupCompleteButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The code is stored first and then the host activity is finished, so the screen
                // never returns to an earlier step.
                ApplianceSettings.setResultCode(requireContext(), 2);
                requireActivity().finish();
            }
        });
        return view;
    }
}
