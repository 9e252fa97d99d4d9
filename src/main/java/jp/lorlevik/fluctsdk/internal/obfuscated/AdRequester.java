/*
 * Requests an ad for one group and unit through a task from the request factory and reports the
 * outcome to a Callback. load wires a listener into the task and then executes it. A transport
 * failure and a body that is not usable JSON both end as SERVER_ERROR, while handleResponse sorts
 * a parsed body by its adStatus field.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import android.content.Context;

import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikInternalLog;
import jp.lorlevik.fluctsdk.shared.MediaId;

import org.json.JSONException;
import org.json.JSONObject;

public class AdRequester {
    private static final String TAG = "i";

    private final String groupId;
    private final String unitId;
    private final int width;
    private final int height;
    private final ApiRequestFactory requestFactory;
    private final Callback callback;

    public void load(Context context) {
        AdServerRequestTask adServerRequestTask = requestFactory.createRequestTask(context, new MediaId(groupId, unitId), String.valueOf(height), String.valueOf(width));
        adServerRequestTask.setListener(new AdServerRequestTask.Listener() {
            @Override
            public void onFailure(HttpResponse adServerResponse, Exception exception, AdServerRequestTask.AdvertisingInfoHolder holder) {
                LorlevikInternalLog.d(TAG, "failed request g: %s, u: %s", groupId, unitId);
                callback.onFailed(LorlevikErrorCode.SERVER_ERROR);
            }

            @Override
            public void onSuccess(HttpResponse adServerResponse, AdServerRequestTask.AdvertisingInfoHolder holder) {
                // Catching here keeps a malformed body from escaping the listener; handleResponse
                // throws before it reaches the callback, so the callback still fires only once for
                // the response.
                try {
                    LorlevikInternalLog.d(TAG, "success request g: %s, u: %s", groupId, unitId);
                    handleResponse(adServerResponse);
                } catch (JSONException e) {
                    LorlevikInternalLog.d(TAG, "invalid json, error: %s", e.toString());
                    callback.onFailed(LorlevikErrorCode.SERVER_ERROR);
                }
            }
        });

        adServerRequestTask.execute();
    }

    /**
     * Status 204, and a 200 whose selectCreative yields null, both give NO_ADS; any other status,
     * such as 500, gives SERVER_ERROR. A body that is not JSON, or that lacks an integer adStatus,
     * throws JSONException, which load's listener turns into SERVER_ERROR.
     */
    void handleResponse(HttpResponse adResponse) throws JSONException {
        JSONObject jsonObject = new JSONObject(adResponse.getBody());
        int adStatus = jsonObject.getInt("adStatus");
        if (adStatus == 204) {
            LorlevikInternalLog.d(TAG, "no ad");
            callback.onFailed(LorlevikErrorCode.NO_ADS);
        } else if (adStatus == 200) {
            Creative ad = Creative.selectCreative(jsonObject, unitId);
            if (ad == null) {
                callback.onFailed(LorlevikErrorCode.NO_ADS);
            } else {
                callback.onSucceeded(ad);
            }
        } else {
            LorlevikInternalLog.d(TAG, "invalid ad status, ad status: %s", adStatus);
            callback.onFailed(LorlevikErrorCode.SERVER_ERROR);
        }
    }

    public AdRequester(String groupId, String unitId, int width, int height, ApiRequestFactory requestFactory, Callback callback) {
        this.groupId = groupId;
        this.unitId = unitId;
        this.width = width;
        this.height = height;
        this.requestFactory = requestFactory;
        this.callback = callback;
    }

    /**
     * Receives either the selected creative or an error code for a load.
     */
    public interface Callback {
        void onSucceeded(Creative creative);

        void onFailed(LorlevikErrorCode errorCode);
    }
}
