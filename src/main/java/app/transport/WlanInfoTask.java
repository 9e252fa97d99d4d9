/*
 * Sends a prepared byte payload over an already configured HttpURLConnection on an AsyncTask
 * background thread. It reports to a SetWlanInfoListener on the main thread under the path
 * "/set/wlaninfo". doInBackground calls sendRequest, which fills a Result with the HTTP status or
 * -1 and an ErrorMessages value. onPostExecute then hands that Result to handleResult, while a
 * cancelled task reports through onSetWlanInfoCancelled instead.
 */
package app.transport;

import android.os.AsyncTask;
import android.util.Log;

import app.debug.LogFlags;

import app.error.ErrorMessages;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

public class WlanInfoTask extends AsyncTask {
   private static final String logTag = "j";
   /**
    * If the connection is not enabled for output, getOutputStream throws ProtocolException, an
    * IOException, which is reported as ErrorMessages.IO.
    */
   private final HttpURLConnection connection;
   private final SetWlanInfoListener listener;
   private final byte[] payload;

   WlanInfoTask(HttpURLConnection connection, SetWlanInfoListener listener, byte[] payload) {
      this.connection = connection;
      this.listener = listener;
      this.payload = payload;
   }

   /** Posts the payload, reads the response code and always disconnects; failures set the code to -1. */
   protected WlanInfoTask.Result sendRequest(Void... params) {
         WlanInfoTask.Result result = new WlanInfoTask.Result();

         try {
            DataOutputStream output = new DataOutputStream(this.connection.getOutputStream());
            output.write(this.payload);
            output.close();
            // getResponseCode completes the request. The timeout catch comes before the
            // IOException catch because SocketTimeoutException is a subclass of IOException.
            result.code = this.connection.getResponseCode();
         } catch (SocketTimeoutException e) {
            if(LogFlags.logEnabled) {
               Log.e(logTag, "exception", e);
            }

            result.code = -1;
            result.error = ErrorMessages.TIMEOUT;
         } catch (IOException e) {
            if(LogFlags.logEnabled) {
               Log.e(logTag, "exception", e);
            }

            result.code = -1;
            result.error = ErrorMessages.IO;
         } finally {
            HttpURLConnection conn = this.connection;
            if(conn != null) {
               try {
                  conn.disconnect();
               } catch (Exception e) {
                  // A disconnect failure overwrites any earlier result, so even a 200 response is
                  // then reported as -1 with ErrorMessages.UNKNOWN.
                  if(LogFlags.logEnabled) {
                     Log.e(logTag, "exception", e);
                     result.code = -1;
                     result.error = ErrorMessages.UNKNOWN;
                  } else {
                     result.code = -1;
                     result.error = ErrorMessages.UNKNOWN;
                  }
               }
            }
         }

         return result;
      }

   protected void handleResult(WlanInfoTask.Result result) {
      // Any code other than 200, including 201 or 204, counts as failure and passes the code and
      // error on; after a plain 200 the error is null.
      if(result.code != 200) {
         this.listener.onSetWlanInfoFailed("/set/wlaninfo", result.code, result.error);
      } else {
         this.listener.onSetWlanInfoComplete("/set/wlaninfo");
      }
   }

   protected void reportProgress(Void... values) {}

   @Override
   protected Object doInBackground(Object[] params) {
      // sendRequest receives an empty varargs array here, so arguments given to execute are not
      // used.
      return sendRequest();
   }

   @Override
   protected void onCancelled() {
      this.listener.onSetWlanInfoCancelled("/set/wlaninfo");
   }

   @Override
   protected void onPostExecute(Object result) {
      handleResult((WlanInfoTask.Result)result);
   }

   @Override
   protected void onPreExecute() {
   }

   @Override
   protected void onProgressUpdate(Object[] values) {
      reportProgress((Void[])values);
   }

   /**
    * Non-static inner class, so each Result keeps a reference to its task; error stays null unless
    * a failure path sets it.
    */
   public class Result {
      int code;
      String error;
   }
}
