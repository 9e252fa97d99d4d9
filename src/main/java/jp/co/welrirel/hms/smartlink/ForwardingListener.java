/*
 * Adapts an EnergySavingTask's ObjectCallback to the ApiCallback that getResponseCodeSafely
 * expects, passing each onError3 through to onError with unchanged arguments.
 */
package jp.co.welrirel.hms.smartlink;

import org.json.JSONObject;

class ForwardingListener implements SmartLinkClient.ApiCallback {
    final EnergySavingTask task;

    ForwardingListener(EnergySavingTask energySavingTask) {
        this.task = energySavingTask;
    }

    @Override
    public void onError3(String status, int responseCode, String errorMessageKey) {
        this.task.callback.onError(status, responseCode, errorMessageKey);
    }

    @Override
    public void onComplete(String status, JSONObject body) {
    }
}
