/*
 * Runs the appliance's three AP-mode HTTP calls against a base address read from a system
 * property. The two GETs share GetTask: its doInBackground fetches one route into a Result on a
 * worker thread, and each caller's anonymous subclass turns that Result into listener calls in
 * onPostExecute on the main thread. setWlanInfo works differently. It builds and encrypts its JSON
 * and prepares the POST connection on the calling thread, then hands the connection and bytes to
 * WlanInfoTask. A caller therefore needs the appliance's Key, such as one built from the bytes
 * requestRsaPublicKey delivers, before it can send Wi-Fi settings.
 */
package app.transport;

import android.os.AsyncTask;
import android.util.Log;

import app.debug.LogFlags;
import app.error.ErrorMessages;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Key;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to an appliance in AP mode over HTTP, while the phone is joined to the appliance's access
 * point: its host information, its RSA public key, and the home Wi-Fi settings sent encrypted
 * with that key. Results reach the listeners on the main thread.
 */
public class HostInfoClient {
    private static final String logTag = "g";
    static final String ROUTE_HOST_INFO = "/get/hostinfo";
    static final String ROUTE_RSA_KEY = "/get/rsapubkey";
    static final String ROUTE_WLAN_INFO = "/set/wlaninfo";
    /**
     * Used for both the connect and the read timeout, and each limit applies on its own, so a slow
     * appliance can hold one request for more than 10 s in total.
     */
    private static final int TIMEOUT_MS = 10000;

    /**
     * Where the appliance answers, "http://host:port" without a trailing slash: the setting
     * "wlanap.baseUrl" (a system property).
     */
    public static String baseUrl() {
        // Returns null when the property is unset. open then builds "null/get/hostinfo", new URL
        // throws MalformedURLException (an IOException), and the call ends with code -1 and
        // ErrorMessages.IO.
        return System.getProperty("wlanap.baseUrl");
    }

    private static HttpURLConnection open(String route) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl() + route).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // With caching off, every call reaches the appliance instead of being answered from an
        // earlier response.
        connection.setUseCaches(false);
        return connection;
    }

    public void requestHostInfo(final HostInfoResultListener listener) {
        new GetTask(ROUTE_HOST_INFO) {
            @Override
            protected void onPostExecute(Result result) {
                // A timeout or I/O failure also takes this branch, with code -1 and the error text
                // that doInBackground set.
                if (result.code != 200) {
                    listener.onError(route, result.code, result.error);
                    return;
                }
                try {
                    // The body is decoded as UTF-8 before parsing. If it is not a JSON object, the
                    // listener still gets code 200, but with ErrorMessages.UNKNOWN.
                    listener.onSuccess(route, new JSONObject(new String(result.body, StandardCharsets.UTF_8)));
                } catch (JSONException e) {
                    listener.onError(route, result.code, ErrorMessages.UNKNOWN);
                }
            }

            // Runs instead of onPostExecute when the task is cancelled; route is GetTask's field.
            @Override
            protected void onCancelled() {
                listener.onCancel(route);
            }
        }.execute();
    }

    public void requestRsaPublicKey(final RsaKeyListener listener) {
        new GetTask(ROUTE_RSA_KEY) {
            @Override
            protected void onPostExecute(Result result) {
                if (result.code != 200) {
                    listener.onRsaKeyFailed(route, result.code, result.error);
                } else {
                    // The key bytes reach the listener exactly as received; nothing parses or
                    // checks them here.
                    listener.onRsaKeySucceeded(route, result.body);
                }
            }

            @Override
            protected void onCancelled() {
                listener.onRsaKeyCancelled(route);
            }
        }.execute();
    }

    /**
     * Sends {ssid, password, auth} encrypted with the appliance's key; a null auth is left out.
     */
    public void setWlanInfo(SetWlanInfoListener listener, String ssid, String password, String auth, Key key) {
        byte[] payload;
        HttpURLConnection connection;
        try {
            JSONObject json = new JSONObject();
            json.put("ssid", ssid);
            json.put("password", password);
            json.put("auth", auth);
            payload = RsaCipher.encrypt(key, json);
            // The connection is only created and configured here; none of these setters connects
            // it.
            connection = open(ROUTE_WLAN_INFO);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
        } catch (JSONException | IOException e) {
            if (LogFlags.logEnabled) {
                Log.e(logTag, "exception", e);
            }
            listener.onSetWlanInfoFailed(ROUTE_WLAN_INFO, -1, ErrorMessages.IO);
            return;
        }
        // A null result from RsaCipher.encrypt is reported as ErrorMessages.UNKNOWN, also
        // synchronously.
        if (payload == null) {
            listener.onSetWlanInfoFailed(ROUTE_WLAN_INFO, -1, ErrorMessages.UNKNOWN);
            return;
        }
        new WlanInfoTask(connection, listener, payload).execute();
    }

    /** GETs one route on a background thread; a failure leaves code -1 and an error text. */
    private static class Result {
        /**
         * Stays -1 until getResponseCode succeeds, so a failure before the response leaves the
         * failure marker in place.
         */
        int code = -1;
        /**
         * Set only for status 200, while error is set only for any other outcome.
         */
        byte[] body;
        String error;
    }

    private abstract static class GetTask extends AsyncTask<Void, Void, Result> {
        final String route;

        GetTask(String route) {
            this.route = route;
        }

        @Override
        protected Result doInBackground(Void... params) {
            Result result = new Result();
            HttpURLConnection connection = null;
            try {
                connection = open(route);
                // Sends the request and reads the status line; both timeouts apply here.
                result.code = connection.getResponseCode();
                if (result.code == 200) {
                    InputStream stream = connection.getInputStream();
                    // Reads the whole body into memory before the stream is closed.
                    result.body = StreamUtils.readBytes(stream, 1024);
                    stream.close();
                } else {
                    // Keeps the HTTP reason phrase for the listener instead of the body.
                    result.error = connection.getResponseMessage();
                }
            } catch (SocketTimeoutException e) {
                if (LogFlags.logEnabled) {
                    Log.e(logTag, "exception", e);
                }
                // Resets the code because getResponseCode may already have set it. For example, a
                // 200 whose body read then times out ends as -1 with ErrorMessages.TIMEOUT.
                result.code = -1;
                result.error = ErrorMessages.TIMEOUT;
            } catch (IOException e) {
                if (LogFlags.logEnabled) {
                    Log.e(logTag, "exception", e);
                }
                result.code = -1;
                result.error = ErrorMessages.IO;
            } finally {
                // connection is still null if open threw, for example on a bad URL.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return result;
        }
    }
}
