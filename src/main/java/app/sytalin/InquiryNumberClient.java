/*
 * Requests an inquiry number from the ccs-pf endpoint. inquireNumber prepares a POST connection
 * and JSON body on the instance and reports setup failures at once; it then hands an InquiryTask
 * to AsyncRequestTask, which sends the body and reports through the callback. InquiryResult builds
 * or reads the three-field reply JSON.
 */
package app.sytalin;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import jp.co.welrirel.hms.smartlink.AppModel;

import org.json.JSONException;
import org.json.JSONObject;

import smartlink.appliance.ErrorCodes;
import smartlink.appliance.Logger;

public class InquiryNumberClient extends HttpApiClient {
    /**
     * Returns -1 after reporting a setup failure through the callback, or 0 once the request is
     * queued; 0 says nothing about the server's answer, which arrives later through the callback.
     */
    public int inquireNumber(BoxId boxId, HttpApiClient.ResponseCallback callback) {
        // Compares the exact class, so any callback that is not itself a RequestDispatcher, a
        // subclass included, gets wrapped, and the wrapper then receives every later report.
        if(callback.getClass() != RequestDispatcher.class) {
            RequestDispatcher dispatcher = new RequestDispatcher(callback);
            dispatcher.startWithPathOnly(boxId, callback);
            callback = dispatcher;
        }

        try {
            // The key is sent as a query parameter read from the app info at call time.
            String url = baseUrl + "ccs-pf/api/inquiryNumber?ccsPfKey=" + AppModel.getInstance().getAppInfo().getValue();
            URL requestUrl = new URL(url);
            if(Logger.debugEnabled) {
                Logger.debug(this.getClass(), "サポート識別番号取得要求");
            }

            if(Logger.traceEnabled) {
                Logger.verbose(this.getClass(), url);
            }

            // openConnection does not contact the server; the connection and requestBody stay on
            // the instance for InquiryTask, so a second call before the task runs replaces them.
            this.connection = (HttpURLConnection)requestUrl.openConnection();
            this.connection.setRequestMethod("POST");
            // Redirects are not followed, so a redirect status reaches InquiryTask as a non-200
            // response and is reported as an error.
            this.connection.setInstanceFollowRedirects(false);
            // 30-second connect and read limits; a read timeout surfaces in InquiryTask as
            // SocketTimeoutException.
            this.connection.setConnectTimeout(30000);
            this.connection.setReadTimeout(30000);
            this.connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            this.connection.setRequestProperty("Accept", "application/json");
            this.connection.setDoInput(true);
            this.connection.setDoOutput(true);
            this.connection.setRequestProperty("User-Agent", userAgent);
            this.requestBody = new JSONObject();
            this.requestBody.put("serviceType", "1");
            this.requestBody.put("boxId", boxId);
            // deviceToken is sent as an empty string.
            this.requestBody.put("deviceToken", "");
            if(Logger.traceEnabled) {
                Logger.verbose(this.getClass(), this.requestBody.toString());
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            callback.onError3("ccs-pf/api/inquiryNumber", -1, ErrorCodes.unknownErrorMessage);
            return -1;
        } catch (IOException e) {
            // Covers failures from openConnection and the connection setup calls, reported as
            // network errors.
            e.printStackTrace();
            callback.onError3("ccs-pf/api/inquiryNumber", -1, ErrorCodes.networkErrorMessage);
            return -1;
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onError3("ccs-pf/api/inquiryNumber", -1, ErrorCodes.unknownErrorMessage);
            return -1;
        }

        // Passes the possibly wrapped callback, so InquiryTask reports to the dispatcher.
        new AsyncRequestTask().execute(new ApiRequest[]{new InquiryTask(this, callback)});
        return 0;
    }

    public static class InquiryResult {
        private String result;
        private String errorCode;
        private String inquiryNumber;

        public static JSONObject createJson(String result, String errorCode, String inquiryNumber) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("result", result);
            json.put("errorCode", errorCode);
            json.put("inquiryNumber", inquiryNumber);
            return json;
        }

        public String getErrorCode() {
            return this.errorCode;
        }

        public String getInquiryNumber() {
            return this.inquiryNumber;
        }

        public String getResult() {
            return this.result;
        }

        /**
         * All three keys are required; a missing one throws JSONException.
         */
        public void fromJson(JSONObject json) throws JSONException {
            this.result = json.getString("result");
            this.errorCode = json.getString("errorCode");
            this.inquiryNumber = json.getString("inquiryNumber");
        }
    }
}
