/*
 * Screen that shows the current month's energy-saving summary for one appliance. onCreate restores
 * the Appliance from saved state or the intent, then loadEnergySaving shows progress and asks
 * SmartLinkClient for records between the month's start and end. Success goes to
 * showEnergySavingInfo and failure to postError. Both post to a Handler, so the progress dialog
 * and the views are touched on the thread that ran onCreate. Every error ends with the screen
 * finishing, or, for an expired session, with navigation to the appliance list.
 */
package jp.co.welrirel.hms.smartlink.energysaving;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;

import app.ui.binding.ActivityBinding;
import app.util.DateUtils;

import java.util.Date;

import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.PrefStore;
import jp.co.welrirel.hms.smartlink.SmartLinkClient;
import jp.co.welrirel.hms.smartlink.activity.BaseActivity;

import smartlink.appliance.Appliance;
import smartlink.appliance.ErrorCodes;
import smartlink.appliance.LayoutIds2;
import smartlink.appliance.Logger;
import smartlink.appliance.ScreenNavigator;
import smartlink.appliance.StringIds2;
import appliance.ViewIds;

public class EnergySavingActivity extends BaseActivity {

    /**
     * Created in onCreate without a Looper argument, so it posts to the thread that ran onCreate.
     * It must exist before loadEnergySaving's callbacks arrive.
     */
    private Handler handler = null;

    /**
     * Set in onCreate, and saved by onSaveInstanceState under the same "appliance" key that
     * onCreate reads.
     */
    private Appliance appliance;
    private ActivityBinding binding;


    private void loadEnergySaving() {
        showProgress(getString(StringIds2.loadingMessage));
        AppModel m = AppModel.getInstance();
        SmartLinkClient client = m.getServiceHelper();
        // The id sent to the server is looked up in preferences by the appliance's index.
        int applianceId = PrefStore.getApplianceId(getApplicationContext(), appliance.index);
        Date dateCreated = new Date();
        // Both bounds come from the same Date, so the requested range is the month containing the
        // moment of the call.
        Date billingDate = DateUtils.startOfMonth(dateCreated, true);
        Date settlementDate = DateUtils.endOfMonth(dateCreated, true);
        client.getEnergySaving(DateUtils.formatTimestamp(billingDate),
                DateUtils.formatTimestamp(settlementDate),
                m.getAccountInfo().getAddress(), String.valueOf(applianceId), new SmartLinkClient.ObjectCallback() {
            @Override
            public void onError(String action, int errorCode, String message) {
                postError(action, errorCode, message);
            }

            @Override
            public void onSuccess(String action, Object response) {
                // The response is cast to EnergySavingInfo; a response of any other type throws
                // here.
                handleSuccess(action, (EnergySavingInfo)response);
            }

            public void handleSuccess(String action, EnergySavingInfo info) {
                showEnergySavingInfo(info);
            }
        });
    }

    /**
     * Posts so that dismissing progress and showing the error dialog run on the handler's thread.
     */
    private void postError(final String action, final int errorCode, final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                showError(action, errorCode, message);
            }
        });
    }

    /**
     * Count, hours and rate are computed on the calling thread before posting; only the view
     * updates run on the handler. The rate is shown as a truncated percentage: 0.256 becomes 25.
     */
    private void showEnergySavingInfo(EnergySavingInfo info) {
        final int count = info.getCount();
        final int totalHours = info.getTotalHours();
        final float savingRate = info.getSavingRate();
        handler.post(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                binding.countText.setText(getString(StringIds2.savingCountFormat, count));
                binding.hoursText.setText(getString(StringIds2.savingHoursFormat, totalHours));
                binding.rateText.setText(getString(StringIds2.savingRateFormat, (int)(savingRate * 100)));
            }
        });
    }

    /**
     * An errorCode of -1 means additionalInfo holds an ErrorCodes value, so it must be non-null.
     * Any other code gets the generic message, with the code appended to the log line.
     */
    protected void showError(final String action, int errorCode, String additionalInfo) {
        String message;
        if(errorCode == -1) {
            if(additionalInfo.equals(ErrorCodes.ERROR_NETWORK)) {
                message = getString(StringIds2.networkErrorMessage);
                if(Logger.errorEnabled) {
                    Logger.error(getClass(), getString(StringIds2.networkErrorMessage));
                }
            } else
            if(additionalInfo.equals(ErrorCodes.ERROR_SERVER)) {
                message = getString(StringIds2.serverErrorMessage);
                if(Logger.errorEnabled) {
                    Logger.error(getClass(), getString(StringIds2.serverErrorMessage));
                }
            } else
            if(additionalInfo.equals(ErrorCodes.ERROR_SESSION_EXPIRED)) {
                message = getString(StringIds2.sessionExpiredMessage);
                if(Logger.errorEnabled) {
                    Logger.error(getClass(), getString(StringIds2.sessionExpiredMessage));
                }
                // Tells the dismissal callback to open the appliance list instead of just
                // finishing.
                pendingStateFlag = true;
            } else {
                message = getString(StringIds2.genericErrorMessage);
                if(Logger.errorEnabled) {
                    Logger.error(getClass(), getString(StringIds2.genericErrorMessage));
                }
            }
        } else {
            message = getString(StringIds2.genericErrorMessage);
            if(Logger.errorEnabled) {
                Logger.error(getClass(), getString(StringIds2.genericErrorMessage) + "  getErrorCode:" + errorCode);
            }
        }
        // The flag is cleared before navigating, so one expired-session error leads to one
        // navigation. Every other error finishes this activity.
        showMessage(message, new MessageCallback() {
            @Override
            public void onDismissed(int button) {
                if(pendingStateFlag) {
                    pendingStateFlag = false;
                    ScreenNavigator navigator = ScreenNavigator.getInstance();
                    navigator.openApplianceListMode3(getSelf());
                } else {
                    finish();
                }
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        binding = DataBindingUtil.setContentView(this, LayoutIds2.activityEnergySaving);
        Toolbar toolbar = (Toolbar)findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }


        Intent intent = getIntent();
        // Saved state takes precedence over the intent, so a recreated activity reuses the
        // Appliance that onSaveInstanceState stored.
        appliance = savedInstanceState != null ? (Appliance)savedInstanceState.getParcelable("appliance") :
                intent.getParcelableExtra("appliance");

        // Runs on every creation, recreation included, so the data is requested again each time.
        loadEnergySaving();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putParcelable("appliance", appliance);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Delegates to back handling so that the up button and back behave the same.
        onBackPressed();
        return super.onSupportNavigateUp();
    }
}
