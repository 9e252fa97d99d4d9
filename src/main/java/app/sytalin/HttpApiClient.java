/*
 * Base for clients of the HTTP API: static baseUrl and userAgent shared by all subclasses, plus a
 * per-instance connection and JSON bodies that a subclass prepares and an ApiRequest later uses.
 * AsyncRequestTask runs one ApiRequest off the main thread, and results reach callers through
 * ResponseCallback. getResponseCodeSafely and readResponseBody are the helpers requests use to
 * read the reply.
 */
package app.sytalin;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;

import smartlink.appliance.UrlConfig;

public abstract class HttpApiClient {
    /**
     * Set by the static block and replaced by configure; a change affects every client.
     */
    public static String baseUrl;
    protected static String userAgent;
    /**
     * Prepared by the subclass before the request is queued and read later by its ApiRequest, so
     * each new call on an instance overwrites what a pending request will use.
     */
    protected HttpURLConnection connection;
    protected JSONObject requestBody;
    protected JSONObject responseBody;

    static String getTaApiUrl() {
        // Built from baseUrl at call time, so a later configure changes the result.
        return baseUrl + "hems/pfApi/ta/";
    }

    public static void configure(UrlConfig config) {
        baseUrl = config.getBaseUrl();
        userAgent = config.getUserAgent();
    }

    // returns -3 when the request failed and the error was already reported
    public int getResponseCodeSafely(HttpURLConnection urlConnection, HttpApiClient.ResponseCallback callback, String path, String errorCode) throws IOException {
        int responseCode;
        // Only a NullPointerException is turned into an error report with state -1 here; an
        // IOException propagates to the caller's own handlers.
        try {
            responseCode = urlConnection.getResponseCode();
        } catch (NullPointerException e) {
            e.printStackTrace();
            callback.onError3(path, -1, errorCode);
            if(urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception disconnectError) {
                    disconnectError.printStackTrace();
                }
            }

            return -3;
        }

        return responseCode;
    }

    public String readResponseBody(HttpURLConnection urlConnection, boolean fromErrorStream) throws IOException {
        String contentType = urlConnection.getContentType();
        String charset = "UTF-8";
        if(!TextUtils.isEmpty(contentType)) {
            // The charset is everything after the marker: "application/json; charset=utf-8" gives
            // "utf-8". Without a Content-Type or marker UTF-8 is used; an unknown name makes the
            // String constructor throw UnsupportedEncodingException, which is an IOException.
            int index = contentType.indexOf("charset=");
            if(index != -1) {
                index += 8;
                charset = contentType.substring(index);
            }
        }

        InputStream stream;
        if(!fromErrorStream) {
            stream = new BufferedInputStream(urlConnection.getInputStream());
        } else {
            stream = urlConnection.getErrorStream();
        }

        // getErrorStream returns null when the server sent no error body, which yields an empty
        // string.
        if(stream == null) {
            return "";
        } else {
            // The length is -1 when unknown, so only a positive value presizes the buffer.
            int contentLength = urlConnection.getContentLength();
            ByteArrayOutputStream output;
            if(contentLength > 0) {
                output = new ByteArrayOutputStream(contentLength);
            } else {
                output = new ByteArrayOutputStream();
            }

            byte[] buffer = new byte[10240];

            // Reads 10240-byte chunks until end of stream, then decodes all collected bytes at
            // once, so a multibyte character split across chunks still decodes correctly.
            while(true) {
                int read = stream.read(buffer);
                if(read == -1) {
                    return new String(output.toByteArray(), charset);
                }

                if(read > 0) {
                    output.write(buffer, 0, read);
                }
            }
        }
    }

    /**
     * An inner class, so it must be created through a client instance.
     */
    public class AsyncRequestTask extends AsyncTask {
        protected Integer runRequest(ApiRequest... requests) {
            return requests[0].execute();
        }

        protected void onResult(Integer result) {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs on a worker thread and executes only the first parameter, cast to ApiRequest.
            return this.runRequest((ApiRequest) params[0]);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread with the Integer returned by execute; onResult does nothing
            // unless overridden.
            this.onResult((Integer)result);
        }
    }

    /**
     * An inner abstract class: each subclass needs an enclosing HttpApiClient, which InquiryTask
     * supplies with client.super().
     */
    protected abstract class ApiRequest {
        public abstract int execute();
    }

    public interface ResponseCallback {
        void onComplete(String path, JSONObject response);

        void onError3(String path, int state, String code);
    }

    /**
     * The message is kept in its own field and not passed to Exception, so getMessage returns
     * null; read it with getErrorMessage.
     */
    public static class ApiException extends Exception {
        String message;

        public ApiException(String message) {
            this.message = message;
        }

        public String getErrorMessage() {
            return this.message;
        }
    }

    static {
        baseUrl = "https://dev-api.example/";
        // The platform's http.agent property is appended to a fixed prefix.
        userAgent = "smartlink_v101a" + System.getProperty("http.agent");
    }
}
