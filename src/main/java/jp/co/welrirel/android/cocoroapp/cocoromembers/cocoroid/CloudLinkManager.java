/*
 * Links this app to a cloud account in two stages and keeps the tokens between them in instance
 * fields. Each login flow first gets a request token from the login endpoint and opens the
 * returned auth page in a Chrome Custom Tab. A later intent carrying tempAccToken is exchanged for
 * a temporary access token, and that token is traded for a cloud key. There are two parallel
 * flows, one using cm-login callback parameters and one using hms-login, so step 2 and the
 * cloud-key call only succeed on the same instance that ran step 1. User info, the login check,
 * unlink and HMS_LOGIN2 instead read the cloud key stored in CocoroIdPrefs, and each step reports
 * onStepStart and then an onResult code of 0 or a negative value.
 */
package jp.co.welrirel.android.cocoroapp.cocoromembers.cocoroid;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import config.ApiKeyProvider;
import config.ApiKeyProviderFactory;

import device.UniqueIdProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger;
import logging.LoggerFactory;

import resources.AppColors;
import resources.AppStrings;

public class CloudLinkManager {

    private static final Logger logger = LoggerFactory.getLogger(CloudLinkManager.class.getSimpleName());

    /**
     * Static, so one monitor is shared by all instances; only unlink takes it, and it covers
     * checking the key and scheduling the request, not the response callback.
     */
    private static final Object lock = new Object();

    /**
     * The only browser package bindCustomTabs binds to, so warmup and the session depend on that
     * package being installed.
     */
    private final String chromePackage = "com.android.chrome";

    private Context context = null;

    private String siteId = null;
    /**
     * Each one fills the exsiteid query parameter of its flow's callback parameter string: the CM
     * value for cm-login and the HMS value for hms-login.
     */
    private String exSiteIdCm = null;
    private String exSiteIdHms = null;
    /**
     * Passed unchanged into every HttpsRequestTask this class creates.
     */
    private String clientKey = null;
    private String callbackScheme = null;
    private LinkListener listener = null;

    /**
     * Set by bindCustomTabs and used by unbindCustomTabs, which must unbind through the same
     * Activity that bound.
     */
    private Activity activity = null;
    /**
     * Non-null means a binding is in place; bindCustomTabs skips binding while it is set, and
     * unbindCustomTabs clears it.
     */
    private CustomTabsServiceConnection serviceConnection = null;
    private CustomTabsClient customTabsClient = null;
    /**
     * Assigned asynchronously when the Custom Tabs service connects; the builders in the login and
     * unlink callbacks read whatever value it holds at launch time, null before the connection.
     */
    private CustomTabsSession customTabsSession = null;

    /**
     * CM flow state: requestToken comes from startStep1 and is required by handleStep2Intent, and
     * tempAccessToken comes from that step and is required by fetchCloudKey.
     */
    private String requestToken = null;
    private String tempAccessToken = null;

    /**
     * HMS counterparts: hmsRequestToken links startHmsLoginStep1 to handleHmsStep2Intent, and
     * hmsTempAccessToken gates fetchHmsCloudKey.
     */
    private String hmsRequestToken = null;
    private String hmsTempAccessToken = null;
    private String memberNo = null;
    /**
     * Request token from loginHms; it is also saved as the HMS session id in preferences.
     */
    private String hmsLoginRequestToken = null;

    /**
     * Supplies the base URL, the auth and unlink page URLs, and the hex-encoded app keys.
     */
    ApiKeyProvider endpoints = ApiKeyProviderFactory.create();

    /**
     * onStepStart fires when a step begins, and onResult carries 0 for success or a negative code.
     * The error argument is set only on transport failures, which give -99 or, in checkLogin, -6.
     */
    public interface LinkListener {
        void onStepStart(LinkStep step);
        void onResult(LinkStep step, int result, Exception error);
    }

    /**
     * Tags each step in callbacks: STEP1, STEP2 and GETCLOUDKEY make up the CM flow, and the HMS_
     * values make up the HMS flow.
     */
    public enum LinkStep {
        STEP1, STEP2,
        GETUSERNAME, UNLINK, GETCLOUDKEY,
        COOPERATION, CHECKLOGIN,
        HMS_LOGIN1_STEP1, HMS_LOGIN1_STEP2, HMS_GETCLOUDKEY,
        HMS_LOGIN2, HMS_PAIRING
    }

    /**
     * The Context must resolve AppStrings.CALLBACK_SCHEME because the callback scheme is read
     * here. Every step calls the listener without a null check.
     */
    public CloudLinkManager(Context context, String siteId, String exSiteIdCm, String exSiteIdHms, String clientKey, LinkListener listener) {
        this.context = context;
        this.siteId = siteId;
        this.exSiteIdCm = exSiteIdCm;
        this.exSiteIdHms = exSiteIdHms;
        this.clientKey = clientKey;
        this.callbackScheme = context.getString(AppStrings.CALLBACK_SCHEME);
        this.listener = listener;
    }

    /**
     * Turns pairs of hex digits into bytes read as US-ASCII, then walks from the last character to
     * the first with a running XOR seeded by out; each result is both an output character and the
     * next seed. For example, "4142" with seed '%' (0x25) gives "AB"; at index 1, 0x25^0x42=0x67
     * 'g', and at index 0, 0x67^0x41=0x26 '&', so the result is "&g".
     */
    private String decodeHexXor(String in, char out) {
        Reader r = new StringReader(in);
        ByteArrayOutputStream binaryData = new ByteArrayOutputStream();
        char[] buf = new char[2];
        try {
            // Reads two characters per pass; a pair that is not valid hex throws
            // NumberFormatException, and the method then returns an empty string.
            while (r.read(buf) > 0) {
                binaryData.write(Integer.parseInt(String.valueOf(buf), 16));
            }
            String s = new String(binaryData.toByteArray(), "US-ASCII");
            char[] outBuf = new char[s.length()];
            // The order matters because each output character depends on every later input
            // character, so decoding has to start from the end.
            for (int cnt = s.length() - 1; cnt >= 0; cnt--) {
                out = (char)(out ^ s.charAt(cnt));
                outBuf[cnt] = out;
            }
            return new String(outBuf, 0, s.length());
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return "";
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Appended to the HMS auth URL after the request token, giving
     * "&exsiteid=<exSiteIdHms>&callbackUri=<scheme>://hms-login".
     */
    private String buildHmsCallbackParams() {
        return String.format("&exsiteid=%s&callbackUri=%s://hms-login", this.exSiteIdHms, callbackScheme);
    }

    private String buildCmCallbackParams() {
        return String.format("&exsiteid=%s&callbackUri=%s://cm-login", this.exSiteIdCm, callbackScheme);
    }

    /**
     * Unlink reuses the CM parameters, so the unlink page is given the cm-login callback URI and
     * the CM exsiteid.
     */
    private String buildUnlinkParams() {
        return buildCmCallbackParams();
    }

    // 1回目ログイン処理(HMS)
    public void startHmsLoginStep1() {
        // Uses the same login endpoint as startStep1 and loginHms; this flow differs only in the
        // auth URL and callback parameters used afterwards.
        logger.info("doStepOne_HMS");
        this.listener.onStepStart(LinkStep.HMS_LOGIN1_STEP1);

        (new HttpsRequestTask(this.context, this.clientKey, endpoints.getBaseUrl() + "v1/devices/dmf/login", LinkStep.HMS_LOGIN1_STEP1, new HttpsRequestTask.ResultCallback() {
            @Override
            public void onSuccess(String result) {
                logger.verbose("API_1:{}",  result);
                try {
                    JSONObject jsonObj = new JSONObject(result);
                    // getString throws JSONException when requestToken is absent, and the catch
                    // then nulls the field so the result becomes -2.
                    hmsRequestToken = jsonObj.getString("requestToken");

                    final CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder(customTabsSession)
                            .setShowTitle(true)
                            .setToolbarColor(context.getResources().getColor(AppColors.TOOLBAR_COLOR))
                            .enableUrlBarHiding()
                            .build();
                    Intent intent = customTabsIntent.intent;
                    String loginUrl = endpoints.getHmsAuthUrl() + "requestToken=" + hmsRequestToken + buildHmsCallbackParams();
                    logger.info(loginUrl);
                    // The Context may not be an Activity, and Android requires
                    // FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity Context.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    customTabsIntent.launchUrl(context, Uri.parse(loginUrl));
                } catch (JSONException e) {
                    CocoroIdPrefs.clearCocoroIdSession(context);
                    logger.error("API_1:json parse error");
                    hmsRequestToken = null;
                }
                // A result of 0 only means the browser was launched; the login completes later
                // through handleHmsStep2Intent.
                int resultCode = 0;
                if (hmsRequestToken == null) {
                    resultCode = -2;
                }
                logger.info("API_1:onEnd");
                listener.onResult(LinkStep.HMS_LOGIN1_STEP1, resultCode, null);
            }

            @Override
            public void onError(Exception e) {
                // Any transport failure wipes the stored session and reports -99 together with the
                // exception.
                CocoroIdPrefs.clearCocoroIdSession(context);
                listener.onResult(LinkStep.HMS_LOGIN1_STEP1, -99, e);
            }
        })).execute();
    }

    // 2回目ログイン処理(HMS)
    public void handleHmsStep2Intent(Intent intent) {
        logger.info("doStepTwo_HMS");
        this.listener.onStepStart(LinkStep.HMS_LOGIN1_STEP2);
        // Without a request token from step 1 on this instance, the exchange cannot be built, so
        // the session is cleared and -2 is reported.
        if (this.hmsRequestToken == null) {
            logger.error("API_2:requestToken is null");
            CocoroIdPrefs.clearCocoroIdSession(this.context);
            this.listener.onResult(LinkStep.HMS_LOGIN1_STEP2, -2, null);
            return;
        }

        // errorString is narrowed as each check passes, so the -3 log at the end says whether the
        // intent had no URI or no tempAccToken parameter.
        String errorString = "API_2:intent has no data";
        Uri uri = intent.getData();
        if (uri != null) {
            errorString = "API_2:intent has no token";
            String tokenString = uri.getQueryParameter("tempAccToken");
            if (tokenString != null) {
                logger.verbose("tempAccToken:{}", tokenString);
                // The exchange body pairs the browser-returned token with the step-1 token, for
                // example {"tempAccToken":"t","requestToken":"r"}.
                JSONObject jsonObj = new JSONObject();
                try {
                    jsonObj.put("tempAccToken", tokenString);
                    jsonObj.put("requestToken", this.hmsRequestToken);
                } catch (JSONException e) {}

                (new HttpsRequestTask(this.context, this.clientKey, endpoints.getBaseUrl() + "v1/devices/dmf/token", jsonObj.toString(), LinkStep.HMS_LOGIN1_STEP2, new HttpsRequestTask.ResultCallback() {
                    @Override
                    public void onSuccess(String result) {
                        logger.info(result);

                        try {
                            JSONObject jsonObj = new JSONObject(result);
                            // memberNo is read before anything is written, so a response missing
                            // either key throws and neither value reaches the preferences.
                            hmsTempAccessToken = jsonObj.getString("tempAccessToken");
                            memberNo = jsonObj.getString("memberNo");
                            logger.debug("tempAccessToken : {}, memberNo : {}", hmsTempAccessToken, memberNo);
                            CocoroIdPrefs.setLinkTokenHms(context, hmsTempAccessToken);
                            CocoroIdPrefs.setMemberNo(context, memberNo);
                        } catch (JSONException e) {
                            logger.error("API_2:json parse error");
                            CocoroIdPrefs.clearCocoroIdSession(context);
                        }
                        int resultCode = 0;
                        // Reports -4 when either field is still null after parsing.
                        if (hmsTempAccessToken == null || memberNo == null) {
                            resultCode = -4;
                        }
                        logger.info("API_2:onEnd");
                        listener.onResult(LinkStep.HMS_LOGIN1_STEP2, resultCode, null);
                    }

                    @Override
                    public void onError(Exception e) {
                        CocoroIdPrefs.clearCocoroIdSession(context);
                        listener.onResult(LinkStep.HMS_LOGIN1_STEP2, -99, e);
                    }
                })).execute();
                // Returning here skips the -3 path below; the result for this branch arrives from
                // the request callbacks.
                return;
            }
        }
        logger.error(errorString);
        CocoroIdPrefs.clearCocoroIdSession(this.context);
        this.listener.onResult(LinkStep.HMS_LOGIN1_STEP2, -3, null);
    }

    // HMSログイン処理
    public void loginHms() {
        logger.info("doLoginHMS");
        this.listener.onStepStart(LinkStep.HMS_LOGIN2);

        // Requires the key read through getCloudKey, which fetchCloudKey writes, not the separate
        // HMS key; without it the session is cleared and -7 is reported.
        String cloudKey = CocoroIdPrefs.getCloudKey(this.context);
        if (cloudKey == null) {
            CocoroIdPrefs.clearCocoroIdSession(this.context);
            this.listener.onResult(LinkStep.HMS_LOGIN2, -7, null);
            return;
        }

        (new HttpsRequestTask(this.context, this.clientKey, endpoints.getBaseUrl() + "v1/devices/dmf/login", LinkStep.HMS_LOGIN2, new HttpsRequestTask.ResultCallback() {

            @Override
            public void onSuccess(String result) {
                logger.verbose("HMS_LOGIN2:{}", result);
                int resultCode = 0;
                JSONObject jsonObj;
                try {
                    jsonObj = new JSONObject(result);
                    // No browser is opened here; the request token is only stored as the HMS
                    // session id, and a parse failure gives -10.
                    hmsLoginRequestToken = jsonObj.getString("requestToken");
                    CocoroIdPrefs.setHmsSessionId(context, hmsLoginRequestToken);
                } catch (JSONException e) {
                    logger.error("HMS_LOGIN2:json parse error");
                    CocoroIdPrefs.clearCocoroIdSession(context);
                    resultCode = -10;
                }
                logger.info("HMS_LOGIN2:onEnd");
                listener.onResult(LinkStep.HMS_LOGIN2, resultCode, null);
            }

            @Override
            public void onError(Exception e) {
                CocoroIdPrefs.clearCocoroIdSession(context);
                listener.onResult(LinkStep.HMS_LOGIN2, -99, e);
            }
        })).execute();
    }

    // 1回目ログイン処理
    public void startStep1() {
        // CM counterpart of startHmsLoginStep1: same endpoint, but it uses the CM auth URL and the
        // cm-login callback.
        logger.info("doStepOne");
        this.listener.onStepStart(LinkStep.STEP1);

        (new HttpsRequestTask(this.context, this.clientKey, endpoints.getBaseUrl() + "v1/devices/dmf/login", LinkStep.STEP1, new HttpsRequestTask.ResultCallback() {
            @Override
            public void onSuccess(String result) {
                logger.verbose("API_1:{}", result);
                try {
                    // A null body is turned into a JSONException so it takes the same -2 path as
                    // malformed JSON.
                    if (result == null) { throw new JSONException("null"); }
                    JSONObject jsonObj = new JSONObject(result);
                    requestToken = jsonObj.getString("requestToken");

                    final CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder(customTabsSession)
                            .setShowTitle(true)
                            .setToolbarColor(context.getResources().getColor(AppColors.TOOLBAR_COLOR))
                            .enableUrlBarHiding()
                            .build();
                    Intent intent = customTabsIntent.intent;
                    String loginUrl = endpoints.getCmAuthUrl() + "requestToken=" + requestToken + buildCmCallbackParams();
                    logger.info(loginUrl);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    customTabsIntent.launchUrl(context, Uri.parse(loginUrl));
                } catch (JSONException e) {
                    CocoroIdPrefs.clearCocoroIdSession(context);
                    logger.error("API_1:json parse error");
                    // Nulling the field also makes a later handleStep2Intent stop at its guard
                    // with -2.
                    requestToken = null;
                }
                int resultCode = 0;
                if (requestToken == null) {
                    resultCode = -2;
                }
                logger.info("API_1:onEnd");
                listener.onResult(LinkStep.STEP1, resultCode, null);
            }

            @Override
            public void onError(Exception e) {
                CocoroIdPrefs.clearCocoroIdSession(context);
                listener.onResult(LinkStep.STEP1, -99, e);
            }
        })).execute();
    }

    /**
     * Handles the browser redirect for the CM flow. It needs startStep1 to have set requestToken
     * on this instance, otherwise it reports -2, and a missing URI or tempAccToken gives -3.
     */
    public void handleStep2Intent(Intent intent) {
        logger.info("doStepTwo");
        this.listener.onStepStart(LinkStep.STEP2);
        if (this.requestToken == null) {
            logger.error("API_2:requestToken is null");
            CocoroIdPrefs.clearCocoroIdSession(this.context);
            this.listener.onResult(LinkStep.STEP2, -2, null);
            return;
        }

        String errorString = "API_2:intent has no data";
        Uri uri = intent.getData();
        if (uri != null) {
            errorString = "API_2:intent has no token";
            String tokenString = uri.getQueryParameter("tempAccToken");
            if (tokenString != null) {
                logger.verbose("tempAccToken:{}", tokenString);
                JSONObject jsonObj = new JSONObject();
                try {
                    jsonObj.put("tempAccToken", tokenString);
                    jsonObj.put("requestToken", this.requestToken);
                } catch (JSONException e) { }

                (new HttpsRequestTask(this.context, this.clientKey, endpoints.getBaseUrl() + "v1/devices/dmf/token", jsonObj.toString(), LinkStep.STEP2, new HttpsRequestTask.ResultCallback() {
                    @Override
                    public void onSuccess(String result) {
                        logger.info(result);

                        try {
                            // A null body is treated like bad JSON and clears the session.
                            if (result == null) { throw new JSONException("null"); }
                            JSONObject jsonObj = new JSONObject(result);
                            tempAccessToken = jsonObj.getString("tempAccessToken");
                            logger.verbose("tempAccessToken : {}", tempAccessToken);
                            // The same token goes to preferences and to the field; fetchCloudKey
                            // reads the field, not the preference.
                            CocoroIdPrefs.setLinkToken(context, tempAccessToken);
                        } catch (JSONException e) {
                            CocoroIdPrefs.clearCocoroIdSession(context);
                            logger.error("API_2:json parse error");
                        }
                        int resultCode = 0;
                        // Reports -4 when no temporary access token is held after parsing.
                        if (tempAccessToken == null) {
                            resultCode = -4;
                        }
                        logger.info("API_2:onEnd");
                        listener.onResult(LinkStep.STEP2, resultCode, null);
                    }

                    @Override
                    public void onError(Exception e) {
                        CocoroIdPrefs.clearCocoroIdSession(context);
                        listener.onResult(LinkStep.STEP2, -99, e);
                    }
                })).execute();
                return;
            }
        }
        logger.error(errorString);
        CocoroIdPrefs.clearCocoroIdSession(this.context);
        this.listener.onResult(LinkStep.STEP2, -3, null);
    }

    public void unlink() {
        logger.info("doUnlink");
        // The lock spans only the key check and the scheduling of the request.
        synchronized(lock) {
            this.listener.onStepStart(LinkStep.UNLINK);
            // Unlike the login steps, a missing key here leaves the session as it is and just
            // reports -7.
            String cloudKey = CocoroIdPrefs.getCloudKey(this.context);
            if (cloudKey == null) {
                this.listener.onResult(LinkStep.UNLINK, -7, null);
                return;
            }

            // UTF-8 is a charset every Java platform must support, so the encode call does not
            // fail in practice. The key becomes a path segment, for example "a/b+c" turns into
            // "a%2Fb%2Bc".
            String encodedCloudKey = "";
            try {
                encodedCloudKey = URLEncoder.encode(cloudKey, "UTF-8");
            } catch (UnsupportedEncodingException e) {}

            (new HttpsRequestTask(this.context, this.clientKey, endpoints.getBaseUrl() + "v1/devices/dmf/cloudkey/" + encodedCloudKey, LinkStep.UNLINK, new HttpsRequestTask.ResultCallback() {
                @Override
                public void onSuccess(String result) {
                    logger.verbose("API_UNLINK:{}", result);
                    // This local shadows the tempAccessToken field, so unlink never changes the CM
                    // flow state.
                    String tempAccessToken = null;
                    try {
                        JSONObject jsonObj = new JSONObject(result);
                        tempAccessToken = jsonObj.getString("tempAccessToken");
                        // An empty token skips the browser, but the value is non-null, so the
                        // result is still 0 and the session is cleared below.
                        if (tempAccessToken.isEmpty()) {
                            logger.error("API_UNLINK:already logout");
                        } else {
                            final CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder(customTabsSession)
                                    .setShowTitle(true)
                                    .setToolbarColor(context.getResources().getColor(AppColors.TOOLBAR_COLOR))
                                    .enableUrlBarHiding()
                                    .build();
                            Intent intent = customTabsIntent.intent;
                            String unlinkUrl = endpoints.getUnlinkUrl() + "tempAccToken=" + tempAccessToken + buildUnlinkParams();
                            logger.info(unlinkUrl);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            customTabsIntent.launchUrl(context, Uri.parse(unlinkUrl));
                        }
                    } catch (JSONException e) {
                        logger.error("API_UNLINK:json parse error");
                        tempAccessToken = null;
                    }
                    int resultCode = 0;
                    // -5 arises only from bad JSON or a missing key; any present token, even an
                    // empty one, clears the local session.
                    if (tempAccessToken == null) {
                        resultCode = -5;
                    } else  {
                        logger.info("API_UNLINK:success");
                        CocoroIdPrefs.clearCocoroIdSession(context);
                    }
                    logger.info("API_UNLINK:onEnd");
                    listener.onResult(LinkStep.UNLINK, resultCode, null);
                }

                @Override
                public void onError(Exception e) {
                    // Transport errors do not clear the session, so the stored cloud key survives
                    // a failed unlink.
                    listener.onResult(LinkStep.UNLINK, -99, e);
                }
            })).execute();
        }
    }

    public void fetchCloudKey() {
        logger.info("getCloudKey");
        this.listener.onStepStart(LinkStep.GETCLOUDKEY);

        // Depends on handleStep2Intent having stored tempAccessToken on this instance; otherwise
        // the session is cleared and -7 is reported.
        if (this.tempAccessToken == null) {
            logger.error("GETCLOUDKEY:tempAccessToken is null");
            CocoroIdPrefs.clearCocoroIdSession(this.context);
            this.listener.onResult(LinkStep.GETCLOUDKEY, -7, null);
            return;
        }

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("tempAccessToken", tempAccessToken);
            jsonObj.put("uniq_id", UniqueIdProvider.getUniqueId(context));
            // The provider's app key is hex-XOR encoded and is decoded with seed '%' just before
            // sending.
            jsonObj.put("appKey", this.decodeHexXor(endpoints.getAppKey(), '%'));
        } catch (JSONException e) {
            logger.error("GETCLOUDKEY:JSONException");
            CocoroIdPrefs.clearCocoroIdSession(this.context);
            this.listener.onResult(LinkStep.GETCLOUDKEY, -7, null);
            return;
        }

        (new HttpsRequestTask(this.context, this.clientKey, endpoints.getBaseUrl() + "v1/devices/dmf/cloudkey", jsonObj.toString(), LinkStep.GETCLOUDKEY, new HttpsRequestTask.ResultCallback() {
            @Override
            public void onSuccess(String result) {
                // The response carries the cloud key, so only its arrival is logged
                logger.info("API_GETCLOUDKEY:received");
                int resultCode = 0;
                JSONObject jsonObj;
                try {
                    // A null or malformed body, or a missing cloudKey field, clears the session
                    // and gives -7. On success the key is saved for fetchUserName, checkLogin,
                    // unlink and loginHms.
                    if (result == null) { throw new JSONException("null"); }
                    jsonObj = new JSONObject(result);
                    String cloudKey = jsonObj.getString("cloudKey");
                    CocoroIdPrefs.setCloudKey(context, cloudKey);
                } catch (JSONException e) {
                    logger.error("API_GETCLOUDKEY:json parse error");
                    CocoroIdPrefs.clearCocoroIdSession(context);
                    resultCode = -7;
                }
                listener.onResult(LinkStep.GETCLOUDKEY, resultCode, null);
            }

            @Override
            public void onError(Exception e) {
                CocoroIdPrefs.clearCocoroIdSession(context);
                listener.onResult(LinkStep.GETCLOUDKEY, -99, e);
            }
        })).execute();
    }

    public void fetchHmsCloudKey(String appName) {
        logger.info("getCloudKey_HMS");
        this.listener.onStepStart(LinkStep.HMS_GETCLOUDKEY);

        // Uses the HMS temporary token from handleHmsStep2Intent but logs the same tag as the CM
        // path.
        if (hmsTempAccessToken == null) {
            logger.error("GETCLOUDKEY:tempAccessToken is null");
            CocoroIdPrefs.clearCocoroIdSession(this.context);
            this.listener.onResult(LinkStep.HMS_GETCLOUDKEY, -7, null);
            return;
        }

        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("tempAccessToken", hmsTempAccessToken);
            jsonObj.put("uniq_id", UniqueIdProvider.getUniqueId(this.context));
            jsonObj.put("appKey", this.decodeHexXor(endpoints.getHmsAppKey(), '%'));
            // Besides the token, the id and the app key, the HMS request adds the device model,
            // the OS name and version, and the caller's appName.
            jsonObj.put("name", Build.MODEL);
            jsonObj.put("os", "Android");
            jsonObj.put("osVersion", Build.VERSION.RELEASE);
            jsonObj.put("appName", appName);
        } catch (JSONException e) {
            logger.error("GETCLOUDKEY:JSONException");
            CocoroIdPrefs.clearCocoroIdSession(this.context);
            this.listener.onResult(LinkStep.HMS_GETCLOUDKEY, -7, null);
            return;
        }

        // The body holds the app key and access token, so only its keys are logged
        logger.verbose("jsonObj = {}", jsonObj.names());

        (new HttpsRequestTask(this.context, this.clientKey, endpoints.getBaseUrl() + "v1/devices/dmf/cloudkey", jsonObj.toString(), LinkStep.HMS_GETCLOUDKEY, new HttpsRequestTask.ResultCallback() {
            @Override
            public void onSuccess(String result) {
                // The response carries the cloud key, so only its arrival is logged
                logger.info("API_GETCLOUDKEY:received");
                int resultCode = 0;
                JSONObject jsonObj;
                try {
                    jsonObj = new JSONObject(result);
                    String cloudKey = jsonObj.getString("cloudKey");
                    // Saved as the HMS cloud key, separate from the key that loginHms and the CM
                    // calls read.
                    CocoroIdPrefs.setHmsCloudKey(context, cloudKey);
                } catch (JSONException e) {
                    logger.error("API_GETCLOUDKEY:json parse error");
                    CocoroIdPrefs.clearCocoroIdSession(context);
                    resultCode = -7;
                }
                listener.onResult(LinkStep.HMS_GETCLOUDKEY, resultCode, null);
            }

            @Override
            public void onError(Exception e) {
                CocoroIdPrefs.clearCocoroIdSession(context);
                listener.onResult(LinkStep.HMS_GETCLOUDKEY, -99, e);
            }
        })).execute();
    }

    /**
     * Reads the stored cloud key, URL-encodes it into the userinfo path, and on success saves
     * userName and mailAddr.
     */
    public void fetchUserName() {
        logger.info("getUserName");
        this.listener.onStepStart(LinkStep.GETUSERNAME);

        // Reports -7 without touching the session when no cloud key is stored.
        String cloudKey = CocoroIdPrefs.getCloudKey(this.context);
        if (cloudKey == null) {
            this.listener.onResult(LinkStep.GETUSERNAME, -7, null);
            return;
        }

        String encodedCloudKey = "";
        try {
            encodedCloudKey = URLEncoder.encode(cloudKey, "UTF-8");
        } catch (UnsupportedEncodingException e) {}

        (new HttpsRequestTask(this.context, this.clientKey, endpoints.getBaseUrl() + "v1/devices/dmf/userinfo/" + encodedCloudKey, LinkStep.GETUSERNAME, new HttpsRequestTask.ResultCallback() {
            @Override
            public void onSuccess(String result) {
                logger.info(result);
                // Starts at -6 and becomes 0 once the body parses, before any field is read. A
                // body without userName or mailAddr therefore still reports 0, and mailAddr is not
                // read when userName is missing.
                int resultCode = -6;
                JSONObject jsonObj;
                try {
                    jsonObj = new JSONObject(result);
                    logger.info("API_GETUSERNAME:success,");
                    resultCode = 0;
                    String userName = jsonObj.getString("userName");
                    CocoroIdPrefs.setCocoroName(context, userName);
                    String mailAddr = jsonObj.getString("mailAddr");
                    CocoroIdPrefs.setCocoroAddress(context, mailAddr);
                } catch (JSONException e) {
                    logger.error("API_GETUSERNAME:json parse error");
                }
                listener.onResult(LinkStep.GETUSERNAME, resultCode, null);
            }

            @Override
            public void onError(Exception e) {
                // A transport failure reports -99 and leaves the stored session alone.
                listener.onResult(LinkStep.GETUSERNAME, -99, e);
            }
        })).execute();
    }

    /**
     * Does nothing unless both a connection and its Activity are set. Clearing serviceConnection
     * lets bindCustomTabs bind again, while the activity and session fields keep their values.
     */
    public void unbindCustomTabs() {
        logger.info("unbindCustomTabs");
        if (this.serviceConnection != null && this.activity != null) {
            this.activity.unbindService(this.serviceConnection);
            this.serviceConnection = null;
        }
    }

    /**
     * Same request and parsing as fetchUserName, but it reports as CHECKLOGIN, and a transport
     * error gives -6 instead of -99. A 0 means the stored cloud key still returns user info.
     */
    public void checkLogin() {
        logger.info("CheckLogin");
        this.listener.onStepStart(LinkStep.CHECKLOGIN);
        String cloudKey = CocoroIdPrefs.getCloudKey(context);
        if (cloudKey == null) {
            this.listener.onResult(LinkStep.CHECKLOGIN, -7, null);
            return;
        }

        String encodedCloudKey = "";
        try {
            encodedCloudKey = URLEncoder.encode(cloudKey, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        (new HttpsRequestTask(this.context, this.clientKey, endpoints.getBaseUrl() + "v1/devices/dmf/userinfo/" + encodedCloudKey, LinkStep.GETUSERNAME, new HttpsRequestTask.ResultCallback() {
            @Override
            public void onSuccess(String result) {
                logger.info(result);
                int resultCode = -6;
                JSONObject jsonObj;
                try {
                    jsonObj = new JSONObject(result);
                    logger.info("API_GETUSERNAME:success,");
                    resultCode = 0;
                    String userName = jsonObj.getString("userName");
                    CocoroIdPrefs.setCocoroName(context, userName);
                    String mailAddr = jsonObj.getString("mailAddr");
                    CocoroIdPrefs.setCocoroAddress(context, mailAddr);
                } catch (JSONException e) {
                    logger.error("API_GETUSERNAME:json parse error");
                }
                listener.onResult(LinkStep.CHECKLOGIN, resultCode, null);
            }

            @Override
            public void onError(Exception e) {
                listener.onResult(LinkStep.CHECKLOGIN, -6, e);
            }
        })).execute();
    }

    public void bindCustomTabs(Activity activity) {
        logger.info("bindCustomTabs");
        // Binds only once; while a connection exists, later calls neither rebind nor replace the
        // stored Activity.
        if (this.serviceConnection == null) {
            this.activity = activity;
            this.serviceConnection = new CustomTabsServiceConnection() {
                @Override
                public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient client) {
                    // Warmup and session creation happen only in this callback, so
                    // customTabsSession stays unset until the service has connected.
                    customTabsClient = client;
                    customTabsClient.warmup(0L);
                    customTabsSession = customTabsClient.newSession(null);
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    // Do Nothing
                }
            };
            // Binds through the given Activity to the Chrome package only; the connection
            // callbacks above fire later, if at all.
            CustomTabsClient.bindCustomTabsService(this.activity, chromePackage, this.serviceConnection);
        }
    }
}
