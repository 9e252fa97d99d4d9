/*
 * Issues energy data requests for a box and parses the replies. fetchDaily and fetchMonthly wrap
 * the caller's callback in a RequestDispatcher unless it already is one. Each then builds a GET
 * URL from the type, box id, date and app secret, and opens and configures a connection in the
 * inherited connection field. It then queues a DailyFetchTask or MonthlyFetchTask that reads that
 * field and reports through the callback. DailyEnergy and MonthlyEnergy turn a response object
 * into a date, a sums array and one EnergySensor whose data is padded with zeros.
 */
package app.sytalin;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import smartlink.appliance.ErrorCodes;
import smartlink.appliance.Logger;

public class EnergyApi extends HttpApiClient {

    public int fetchDaily(String type, BoxId boxId, String date, TagValue appSecret, ResponseCallback callback) {
        ResponseCallback cb = callback;
        // Comparing the exact class keeps a dispatcher from being wrapped in another dispatcher; a
        // subclass of RequestDispatcher would still be wrapped.
        if (callback.getClass() != RequestDispatcher.class) {
            RequestDispatcher dispatcher = new RequestDispatcher(callback);
            cb = dispatcher;
            dispatcher.startNameAndPath(type, boxId, date, appSecret, callback);
        }
        try {
            // Query values are appended as given, with no URL encoding, so type and date must
            // already be valid inside a query string.
            String url = HttpApiClient.getTaApiUrl() + "data/energy?cmd=daily&type=" + type + "&id=" + boxId.getValue() + "&date=" + date + "&appSecret=" + appSecret.getValue();
            URL urlObj = new URL(url);
            if (Logger.debugEnabled) {
                Logger.debug(getClass(), "日別エネルギー情報取得要求");
            }
            // indexOf always finds the separator because the URL was built with it, so the
            // substring keeps everything before the secret.
            if (Logger.traceEnabled) {
                // the app secret is masked in the log
                Logger.verbose(getClass(), url.substring(0, url.indexOf("&appSecret=")) + "&appSecret=***");
            }
            // The connection goes into the shared field that DailyFetchTask later reads, so it has
            // to be assigned before the task is queued.
            this.connection = (HttpURLConnection) urlObj.openConnection();
            this.connection.setRequestMethod("GET");
            // Redirects are not followed, so a 3xx reply reaches the task as a non-200 code and is
            // reported through onError3.
            this.connection.setInstanceFollowRedirects(false);
            // Both timeouts are 30000 ms; a read timeout reaches the task as a
            // SocketTimeoutException.
            this.connection.setConnectTimeout(30000);
            this.connection.setReadTimeout(30000);
            this.connection.setRequestProperty("User-Agent", HttpApiClient.userAgent);
        } catch (MalformedURLException e) {
            // Setup failures are reported at once through the wrapped callback and return -1, and
            // no task is queued.
            e.printStackTrace();
            cb.onError3("daily", -1, ErrorCodes.ERROR_GENERIC);
            return -1;
        } catch (IOException e2) {
            e2.printStackTrace();
            cb.onError3("daily", -1, ErrorCodes.ERROR_NETWORK);
            return -1;
        }
        // Returns 0 as soon as the task is queued; the outcome arrives later through the callback.
        new AsyncRequestTask().execute(new DailyFetchTask(this, cb));
        return 0;
    }

    public DailyEnergy newDaily() {
        return new DailyEnergy();
    }


    /**
     * Same flow as fetchDaily, but with cmd=monthly, startNamedPath on the dispatcher and
     * MonthlyFetchTask, and errors reported under the name "monthly".
     */
    public int fetchMonthly(String type, BoxId boxId, String date, TagValue appSecret, ResponseCallback callback) {
        ResponseCallback cb = callback;
        if (callback.getClass() != RequestDispatcher.class) {
            RequestDispatcher dispatcher = new RequestDispatcher(callback);
            cb = dispatcher;
            dispatcher.startNamedPath(type, boxId, date, appSecret, callback);
        }
        try {
            String url = HttpApiClient.getTaApiUrl() + "data/energy?cmd=monthly&type=" + type + "&id=" + boxId.getValue() + "&date=" + date + "&appSecret=" + appSecret.getValue();
            URL urlObj = new URL(url);
            if (Logger.debugEnabled) {
                Logger.debug(getClass(), "月別エネルギー情報取得要求");
            }
            if (Logger.traceEnabled) {
                // the app secret is masked in the log
                Logger.verbose(getClass(), url.substring(0, url.indexOf("&appSecret=")) + "&appSecret=***");
            }
            this.connection = (HttpURLConnection) urlObj.openConnection();
            this.connection.setRequestMethod("GET");
            this.connection.setInstanceFollowRedirects(false);
            this.connection.setConnectTimeout(30000);
            this.connection.setReadTimeout(30000);
            this.connection.setRequestProperty("User-Agent", HttpApiClient.userAgent);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            cb.onError3("monthly", -1, ErrorCodes.ERROR_GENERIC);
            return -1;
        } catch (IOException e2) {
            e2.printStackTrace();
            cb.onError3("monthly", -1, ErrorCodes.ERROR_NETWORK);
            return -1;
        }
        new AsyncRequestTask().execute(new MonthlyFetchTask(this, cb));
        return 0;
    }

    public MonthlyEnergy newMonthly() {
        return new MonthlyEnergy();
    }


    public static class EnergySensor {
        private int labelId;
        private int energyKind;
        private double[] data;

        public double[] getData() {
            return this.data;
        }

        private EnergySensor() {
        }


        /**
         * Called with 32 slots for a daily reply and 13 for a monthly one when the reply has no
         * sensor entry.
         */
        public void allocate(int size) {
            this.data = new double[size];
            for (int index = 0; index < size; index++) {
                this.data[index] = 0.0d;
            }
        }

        public void parse(JSONObject json) throws JSONException {
            this.labelId = json.getInt("labelId");
            this.energyKind = json.getInt("energyKind");
            JSONArray arr = json.getJSONArray("data");
            int length = arr.length();
            // padded with zeros to at least 13 entries
            this.data = new double[Math.max(length, 13)];
            // JSONArray.isNull returns true for indexes past the end, so the slots from length up
            // to 12 become 0.0. For example, 5 values give 13 slots with indexes 5 to 12 zero, and
            // 20 values give 20 slots with no padding.
            for (int index = 0; index < length || (index < 13); index++) {
                if (arr.isNull(index)) {
                    this.data[index] = 0.0d;
                } else {
                    this.data[index] = arr.getDouble(index);
                }
            }
        }


    }

    public static class DailyEnergy {
        private String date;
        private double[] sums;
        private EnergySensor sensor;

        public String getDate() {
            return this.date;
        }

        public EnergySensor getSensor() {
            return this.sensor;
        }


        private DailyEnergy() {
        }


        public void parse(JSONObject json) throws JSONException {
            // The sums array takes the reply's exact length, with JSON nulls stored as 0.0; unlike
            // sensor data it is not padded.
            this.date = json.getString("date");
            JSONArray arr = json.getJSONArray("sum");
            int len = arr.length();
            this.sums = new double[len];
            for (int index = 0; index < len; index++) {
                if (arr.isNull(index)) {
                    this.sums[index] = 0.0d;
                } else {
                    this.sums[index] = arr.getDouble(index);
                }
            }
            JSONArray sensors = json.getJSONArray("sensor");
            // isNull(0) is true both for an empty array and for a null first entry, and either
            // case yields a sensor of 32 zeros. Only the first sensor in the array is read.
            if (sensors.isNull(0)) {
                this.sensor = new EnergySensor();
                this.sensor.allocate(32);
            } else {
                JSONObject sensorJson = sensors.getJSONObject(0);
                this.sensor = new EnergySensor();
                this.sensor.parse(sensorJson);
            }
        }

    }

    public static class MonthlyEnergy {
        private String date;
        private double[] sums;
        private EnergySensor sensor;

        public EnergySensor getSensor() {
            return this.sensor;
        }

        private MonthlyEnergy() {
        }


        public void parse(JSONObject json) throws JSONException {
            this.date = json.getString("date");
            JSONArray arr = json.getJSONArray("sum");
            int len = arr.length();
            this.sums = new double[len];
            for (int index = 0; index < len; index++) {
                if (arr.isNull(index)) {
                    this.sums[index] = 0.0d;
                } else {
                    this.sums[index] = arr.getDouble(index);
                }
            }
            JSONArray sensors = json.getJSONArray("sensor");
            // Same rule as DailyEnergy, but the missing sensor gets 13 zeros, the same minimum
            // length EnergySensor.parse pads to.
            if (sensors.isNull(0)) {
                this.sensor = new EnergySensor();
                this.sensor.allocate(13);
            } else {
                JSONObject sensorJson = sensors.getJSONObject(0);
                this.sensor = new EnergySensor();
                this.sensor.parse(sensorJson);
            }
        }

    }

}
