/*
 * Sends one HTTPS request on a background thread, authenticating with a client certificate read
 * from the app's assets, and reports the outcome to a callback on the main thread. Calling execute
 * runs doInBackground, which calls performRequest. performRequest gets its TLS setup from
 * createSslContext, picks the HTTP method and headers from the LinkStep, writes the body for POST,
 * reads the response or error stream into a TaskResult, and lets handleCloudKeyError turn one kind
 * of 400 into success. onPostExecute then passes that TaskResult to deliverResult, which calls
 * onSuccess or onError.
 */
package jp.co.welrirel.android.cocoroapp.cocoromembers.cocoroid;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;

import config.ApiKeyProvider;
import config.ApiKeyProviderFactory;
import codec.StringDecoder;
import http.HttpErrorException;
import logging.Logger;
import logging.LoggerFactory;

/**
 * The String parameters of execute are passed to performRequest but never read; everything the
 * request needs comes from the constructor.
 */
public class HttpsRequestTask extends AsyncTask<String, Void, HttpsRequestTask.TaskResult> {

    /**
     * 結果を受け取るコールバック.
     */
    public interface ResultCallback {
        /**
         * Receives the joined response body, which is the empty string when a 200 reply has no
         * body.
         */
        void onSuccess(String response);
        /**
         * Receives an SSLHandshakeException when the TLS setup fails, an HttpErrorException for
         * other non-200 codes, or the exception thrown during the request.
         */
        void onError(Exception error);
    }
    /**
     * タイムアウト時間.
     */
    private final int timeoutMs = 15000;
    /**
     * 通信URL.
     */
    private String url;
    /**
     * POSTBODY.
     */
    private String body = null;
    /**
     * Context.
     */
	private Context context = null;

	/**
	 * Stays null when the constructor gets null or an empty string, and then no User-Agent header
	 * is sent.
	 */
	private String userAgent = null;
    /**
     * 実行結果を受け取るコールバック.
     */
    private ResultCallback callback;

    /**
     * The constructor always overwrites this default; it alone decides the HTTP method and
     * headers.
     */
    private CloudLinkManager.LinkStep requestType = CloudLinkManager.LinkStep.STEP1;

    /**
     * Created once per task and read only for the LinkStep branches that send a consumer-key
     * header.
     */
    ApiKeyProvider keyProvider = ApiKeyProviderFactory.create();

    //ログ
    private static final Logger logger = LoggerFactory.getLogger(HttpsRequestTask.class.getSimpleName());
    /**
     * コンストラクタ.
     * @param context
     * @param url
     * @param body
     * @param callback
     */
    public HttpsRequestTask(Context context, String useragent, String url,
                            String body, CloudLinkManager.LinkStep type, ResultCallback callback) {
        // The shorter constructor sets every other field first, so the body is the only thing
        // added here.
        this(context, useragent, url, type, callback);
        this.body = body;
    }

    /**
     * コンストラクタ.
     * @param context
     * @param url
     * @param callback
     */
    public HttpsRequestTask(Context context, String useragent, String url,
                            CloudLinkManager.LinkStep type, ResultCallback callback) {
        this.context = context;
        if(useragent != null && useragent.isEmpty() == false){
            this.userAgent = useragent;
        }
        this.url = url;
        this.callback = callback;
        this.requestType = type;
    }
    /**
     * Opens a PKCS12 store from assets and unlocks both the store and its private key with one
     * password. It returns null on any checked failure, and performRequest treats null as a reason
     * to abort.
     */
    protected static SSLContext createSslContext(Context context){

        StringDecoder decoder = new StringDecoder();
        // The password is the decoded form of a fixed string and is reused for both load and init
        // below.
        char[] pwd = decoder.decode("/jX9xsNW47KBxlzAulPSnw1bG/VhFQ9I2lyGCJVevtk=").toCharArray();

        try{
            KeyStore ks = KeyStore.getInstance("PKCS12");

            InputStream is = context.getAssets().open("CocoroAirClient.pfx");

            ks.load(is, pwd);
            KeyManagerFactory keyManagerFactory = KeyManagerFactory
                    .getInstance("X509");
            keyManagerFactory.init(ks, pwd);
            KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Only key managers are given; passing null for the trust managers and the random
            // source makes TLS use the platform defaults.
            sslContext.init(keyManagers, null, null);
            return sslContext;
        } catch (NoSuchAlgorithmException e){
            return null;
        } catch (UnrecoverableKeyException e) {
            //証明書読み込み: keyManagerFactory.init でも発生
            return null;
        } catch (KeyStoreException e) {
            return null;
        } catch (KeyManagementException e) {
            //コンテキスト作成: sslContext.init でも発生
            return null;
        } catch (CertificateException e){
            //証明書読み込み: keyStore.load
            return null;
        } catch (IOException e) {
            //コンテキスト作成: keyStore.load
            return null;
        }
    }

    /**
     * Never throws, because every failure is stored in result.error. result.response is set to a
     * non-empty value only on 200 or through the cloud-key override.
     */
    protected TaskResult performRequest(String... params) {
        TaskResult result = new TaskResult();
        HttpsURLConnection conn = null;
        InputStream is = null;
        int responsecode = 0;
        result.response = "";
        result.error = null;
        try {
            URL url = new URL(this.url);
            logger.verbose("connect url = {}", this.url);

            //SSLContext
            SSLContext sslContext = createSslContext(this.context);
            // Stops before any connection is opened, and reports the failure as a handshake error
            // even though no handshake took place.
            if(sslContext == null){
                //処理中止
                logger.error("SSL Context fail.");
                result.error = new SSLHandshakeException("SSL handshake error");
                return result;
            }
            conn = (HttpsURLConnection)url.openConnection();
            conn.setSSLSocketFactory(sslContext.getSocketFactory());

            // タイムアウトを設定する。
            conn.setReadTimeout(timeoutMs);
            conn.setConnectTimeout(timeoutMs);
            // User-Agentを設定する。
            if(userAgent != null){
                conn.setRequestProperty("User-Agent", userAgent);
            }

            if(requestType == CloudLinkManager.LinkStep.STEP1){
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                String consumerKey = this.keyProvider.getConsumerKey();
                conn.setRequestProperty("X-SIC-API-CONSUMERKEY", consumerKey);
            }else if(requestType == CloudLinkManager.LinkStep.STEP2){
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                String consumerKey = this.keyProvider.getConsumerKey();
                conn.setRequestProperty("X-SIC-API-CONSUMERKEY", consumerKey);
            }else if(requestType == CloudLinkManager.LinkStep.GETCLOUDKEY){
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            }else if(requestType == CloudLinkManager.LinkStep.UNLINK){
                conn.setRequestMethod("DELETE");
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            }else if(requestType == CloudLinkManager.LinkStep.GETUSERNAME){
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            }else if(requestType == CloudLinkManager.LinkStep.COOPERATION) {
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            }else if(requestType == CloudLinkManager.LinkStep.HMS_LOGIN1_STEP1) {
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                String consumerKey = this.keyProvider.getHmsConsumerKey();
                conn.setRequestProperty("X-SIC-API-CONSUMERKEY", consumerKey);
            }else if(requestType == CloudLinkManager.LinkStep.HMS_LOGIN1_STEP2) {
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                String consumerKey = this.keyProvider.getHmsConsumerKey();
                conn.setRequestProperty("X-SIC-API-CONSUMERKEY", consumerKey);
            }else if(requestType == CloudLinkManager.LinkStep.HMS_GETCLOUDKEY) {
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            }else if(requestType == CloudLinkManager.LinkStep.HMS_LOGIN2) {
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setRequestProperty("X-SIC-API-CONSUMERKEY", this.keyProvider.getHmsLoginConsumerKey());
                conn.setRequestProperty("X-CLOUDKEY", CocoroIdPrefs.getHmsCloudKey(this.context));
                conn.setRequestProperty("X-TEMP-ACC-TOKEN", CocoroIdPrefs.getLinkTokenHms(this.context));
            }else{
                conn.setRequestMethod("POST");
            }
            // Only POST turns on output, so a body given with a GET or DELETE step is never sent.
            if(conn.getRequestMethod().equals("POST")){
                conn.setDoInput(true);
                conn.setDoOutput(true);
            }
            conn.connect();

            logger.info("connected");

            String postdata = "";
            if(this.body != null){
                postdata = this.body;
                logger.verbose("body : {}", postdata);
            }
            // With a null body this writes zero bytes, so the server gets a POST with an empty
            // body.
            if(conn.getRequestMethod().equals("POST")) {
                OutputStreamWriter bodyStream = new OutputStreamWriter(conn.getOutputStream());
                bodyStream.write(postdata);
                bodyStream.flush();
                bodyStream.close();
            }

            responsecode = conn.getResponseCode();
            logger.debug("Method : {}, responseCode : {}", this.requestType, responsecode);
            // Only 200 counts as success; a 201 or 204, for example, goes down the error path.
            if (responsecode == HttpsURLConnection.HTTP_OK) {
                is = conn.getInputStream();

                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String line;
                String body = "";
                // Lines are joined with no separator, so a reply "a\nb" becomes "ab".
                while ((line = reader.readLine()) != null) {
                    body += line;
                }
                result.response = body;
            } else {
                is = conn.getErrorStream();
                String line;
                String body = "";
                // The error stream can be null; body then stays empty, and parsing "" fails in the
                // JSON step below, leaving message null.
                if (is != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    while ((line = reader.readLine()) != null) {
                        body += line;
                    }
                }
                logger.verbose("error : {}", body);
                // Checked before the message is extracted, so a 400 on GETCLOUDKEY that carries a
                // cloud key bypasses the error entirely.
                String successResponse = handleCloudKeyError(requestType, responsecode, body);
                if(successResponse != null){
                    result.response = successResponse;
                    return result;
                }
                //let's get error message
                String message = null;
                try{
                    JSONObject errorMessage = new JSONObject(body);
                    // A missing "message" key or a body that is not JSON throws JSONException, so
                    // the HttpErrorException is built with a null message.
                    message = errorMessage.getString("message");
                }catch(JSONException e){
                    //nop
                }
                result.error = new HttpErrorException(responsecode, message);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            result.error = ex;
        } catch (Exception ex) {
        result.error = ex;
        } finally {
            // Also runs after the early returns; conn is still null only on the SSL-context
            // return.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }

    @Override
    protected TaskResult doInBackground(String... params) {
        return performRequest(params);
    }

    @Override
    protected void onPostExecute(TaskResult result) {
        // Runs on the main thread, so both callback methods are called there.
        deliverResult(result);
    }

    /**
     * An error takes priority over any response text; callback must be non-null here.
     */
    protected void deliverResult(TaskResult result) {
        if (result.error != null) {
            callback.onError(result.error);
        } else {
            callback.onSuccess(result.response);
        }
    }

    /**
     * CloudKey取得の400応答を成功扱いにするか判定.
     * @param requestType 現在の要求種別
     * @param responseCode HTTPレスポンスコード
     * @param body 応答本文
     * @return 成功扱いにすべき場合は本文、それ以外は null
     */
    String handleCloudKeyError(CloudLinkManager.LinkStep requestType, int responseCode, String body) {
        if (requestType != CloudLinkManager.LinkStep.GETCLOUDKEY || responseCode != 400) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(body);
            String cloudKey = jsonObject.getString("cloudKey");
            // An empty cloudKey is rejected, so the 400 stays an error.
            if (cloudKey != null && !cloudKey.isEmpty()) {
                logger.info("to success : valid cloudKey");
                CocoroIdPrefs.setCloudKey(context, cloudKey);
                return body;
            }
        } catch (JSONException e) {
            //諦める
        }
        return null;
    }

    /**
     * 通信結果を受け取るクラス.
     */
    public class TaskResult {
        String response;
        Exception error;
    }

}
