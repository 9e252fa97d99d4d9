/*
 * Builds and starts HTTP calls to the settings endpoints under getTaApiUrl(), and parses their
 * JSON replies into lists of BoxStatus, app.sytalin.DeviceInfo and PushSettings objects and into
 * the nested DeviceInfo, PlaceInfo and UserInfo holders. Most request methods follow the same
 * order. They may wrap the caller's ResponseCallback in a RequestDispatcher primed with the same
 * arguments, then build the query string and open and configure the inherited connection. Some
 * also fill the inherited requestBody, and each finally hands a per-endpoint ApiRequest built with
 * this client to a new AsyncRequestTask. Because connection and requestBody are instance fields,
 * each call replaces what the previous call left there. Setup failures are reported at once
 * through onError3 with an endpoint label and an ErrorCodes value, and the method returns -1;
 * otherwise it returns 0 as soon as the task is started.
 */
package app.sytalin;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import jp.co.welrirel.hms.smartlink.AppModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import smartlink.appliance.ErrorCodes;
import smartlink.appliance.Logger;

/**
 * 端末、アプライアンス、アダプタなどの情報を設定するためのAPIクライアント
 */
public class SettingApi extends HttpApiClient {
    // 機器情報
    public static class DeviceInfo {
        /**
         * Filled only by loadFrom; until then every string field is null.
         */
        public String maker;
        public String series;
        public String model;
        public String serialNumber;
        public String sytalinNode;
        public String sytalinObject;
        /**
         * Created eagerly so that loadFrom can fill it in place; a DeviceInfo holds a null
         * labelData only if a caller assigns one.
         */
        public PlaceInfo labelData = new PlaceInfo();

        /**
         * JSONからデシリアライズ
         *
         * @param obj
         * @throws JSONException
         */
        public void loadFrom(JSONObject obj) throws JSONException {
            // Each key is required: getString throws JSONException on a missing key, and since
            // fields are assigned one by one, a failure at "model" leaves maker and series already
            // overwritten.
            maker = obj.getString("maker");
            series = obj.getString("series");
            model = obj.getString("model");
            serialNumber = obj.getString("serialNumber");
            sytalinNode = obj.getString("sytalinNode");
            sytalinObject = obj.getString("sytalinObject");
            // The nested "labelData" object is required too; it is loaded into the existing
            // PlaceInfo rather than replacing it, so a reference to labelData taken earlier sees
            // the new values.
            JSONObject labelData = obj.getJSONObject("labelData");
            this.labelData.loadFrom(labelData);
        }
    }

    // ラベル情報
    public static class PlaceInfo {
        /**
         * Written only by loadFrom; of the three, only name is readable from outside through
         * getName.
         */
        private String place;
        private String name;
        private String deviceType;

        public String getName() {
            return name;
        }

        /**
         * JSONからデシリアライズ
         *
         * @param obj
         * @throws JSONException
         */
        public void loadFrom(JSONObject obj) throws JSONException {
            // Same all-required rule as DeviceInfo.loadFrom: a missing place, name or deviceType
            // throws after any earlier fields were already set.
            place = obj.getString("place");
            name = obj.getString("name");
            deviceType = obj.getString("deviceType");
        }

        /**
         * 唯一のコンストラクタ
         */
        private PlaceInfo() {
        }
    }

    // ユーザ情報
    public static class UserInfo {
        /**
         * Populated only by loadFrom; nickname has no getter, so only code inside SettingApi can
         * read it.
         */
        private String userId;
        private String nickname;
        private boolean ownerFlag;
        private String zipCd;
        private String mailAddr;

        public String getUserId() {
            return userId;
        }

        public boolean isOwner() {
            return ownerFlag;
        }

        public String getMailAddress() {
            return mailAddr;
        }

        public String getZipCode() {
            return zipCd;
        }

        /**
         * JSONからデシリアライズ
         *
         * @param obj
         * @throws JSONException
         */
        public void loadFrom(JSONObject obj) throws JSONException {
            userId = obj.getString("userId");
            nickname = obj.getString("nickname");
            // getBoolean throws JSONException when ownerFlag is missing, after userId and nickname
            // have already been set.
            ownerFlag = obj.getBoolean("ownerFlag");
            zipCd = obj.getString("zipCd");
            mailAddr = obj.getString("mailAddr");
        }

        /**
         * Private, so outside SettingApi an instance can only come from createUserInfo; the outer
         * class may call a nested class's private constructor.
         */
        private UserInfo() {
        }
    }

    /**
     * BOX情報リスト
     *
     * @param obj json
     * @return BoxStatusリスト
     * @throws JSONException
     */
    public static ArrayList parseBoxList(JSONObject obj) throws JSONException {
        // Returns a raw list whose elements are BoxStatus; a missing "box" key throws
        // JSONException, while an empty array yields an empty list.
        ArrayList boxlist = new ArrayList();
        JSONArray array = obj.getJSONArray("box");
        for (int i = 0; i < array.length(); i++) {
            JSONObject j = array.getJSONObject(i);
            BoxStatus boxStatus = new BoxStatus();
            boxStatus.fromJson(j);
            // Echonetデータが空、または対象機器のみ追加
            if (boxStatus.sytalinData.length == 0 || boxStatus.isTargetAppliance()) {
                boxlist.add(boxStatus);
            }
        }
        return boxlist;
    }

    /**
     * ECHONETリスト
     *
     * @param obj json
     * @return SytalinDeviceリスト
     * @throws JSONException
     */
    public static ArrayList parseSytalinList(JSONObject obj) throws JSONException {
        // Unlike parseBoxList, nothing is filtered out: every entry of "sytalinData" becomes an
        // SytalinDevice, in array order. A missing key throws.
        ArrayList foundDeviceList = new ArrayList();
        JSONArray array = obj.getJSONArray("sytalinData");
        for (int i = 0; i < array.length(); i++) {
            JSONObject j = array.getJSONObject(i);
            // Fully qualified because the bare name would resolve to the nested
            // SettingApi.DeviceInfo; this package-level type is the one registerDevice and
            // updateDeviceInfo accept.
            app.sytalin.DeviceInfo deviceInfo = new app.sytalin.DeviceInfo();
            deviceInfo.fromJson(j);
            foundDeviceList.add(deviceInfo);
        }
        return foundDeviceList;
    }

    /**
     * エラーコード
     *
     * @param obj json
     * @return エラーコード
     * @throws JSONException
     */
    public static String getErrorCode(JSONObject obj) throws JSONException {
        // isNull is true both when the key is absent and when it holds JSON null, so both cases
        // return the empty string rather than throwing.
        String errorCode = "";
        if (!obj.isNull("errorCode")) {
            errorCode = obj.getString("errorCode");
        }
        return errorCode;
    }

    /**
     * 端末IDリスト
     *
     * @param obj json
     * @return PushSettingsリスト
     * @throws JSONException
     */
    public static ArrayList parseTerminalList(JSONObject obj) throws JSONException {
        // Every "terminal" entry becomes a PushSettings in array order with no filtering, unlike
        // parseBoxList; a missing key throws JSONException.
        ArrayList terminallist = new ArrayList();
        JSONArray array = obj.getJSONArray("terminal");
        for (int i = 0; i < array.length(); i++) {
            JSONObject j = array.getJSONObject(i);
            PushSettings terminalStatus = new PushSettings();
            terminalStatus.fromJson(j);
            terminallist.add(terminalStatus);
        }
        return terminallist;
    }

    /**
     * 端末ID
     *
     * @param obj json
     * @return 端末ID
     * @throws JSONException
     */
    public static String parseTerminalAppId(JSONObject obj) throws JSONException {
        String terminalAppId = new String();
        // Unlike getErrorCode, a missing terminalAppId throws JSONException instead of yielding an
        // empty string.
        terminalAppId = obj.getString("terminalAppId");
        return terminalAppId;
    }

    /**
     * 機器情報取得要求 カレントのレスポンスに置き換え後、NW API接続で機器情報要求を送信する。
     * 接続要求後は指定クラス型ではないので、コールバックで型判定する。
     *
     * @param boxId      BOX ID
     * @param appSecret  アプリシークレット
     * @param current    レスポンス
     * @return 要求の実行を受理したかどうか
     */
    public int getDeviceInfo(BoxId boxId, TagValue appSecret,
                             ResponseCallback current) {
        // リクエスト実行後、こちらのコールバックを実行するための置換
        if (current.getClass() != RequestDispatcher.class) {
            // The exact-class check (not instanceof) reuses only a callback that is already a
            // RequestDispatcher; a subclass of it still gets wrapped. The dispatcher is primed via
            // startBasic with the same boxId and appSecret and itself as callback, and from here
            // on errors and the task's result go to it, not to the caller's object.
            RequestDispatcher dispatcher = new RequestDispatcher(current);
            dispatcher.startBasic(boxId, appSecret, dispatcher);
            current = dispatcher;
        }
        try {
            // boxId and appSecret values are concatenated without URL encoding, so they must
            // already be valid query text; a null boxId or appSecret throws NullPointerException,
            // which the catches below do not handle.
            String path = getTaApiUrl() + "setting/deviceInfo"
                    + "?boxId=" + boxId.getValue();

            path += "&appSecret=" + appSecret.getValue();

            // Only URL construction throws MalformedURLException here; it is caught before
            // IOException below because it is a subclass of it, which Java requires for the catch
            // order.
            URL url = new URL(path);
            if (Logger.debugEnabled) {
                Logger.debug(this.getClass(), "機器情報取得要求");
            }
            if (Logger.traceEnabled) {
                Logger.verbose(this.getClass(), path);
            }
            // openConnection creates the connection object without contacting the server, so every
            // request property must be set here, before the connection is made.
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // Redirects are not followed, so a 3xx reply comes back as it is instead of being
            // chased to another URL.
            connection.setInstanceFollowRedirects(false);
            // Both timeouts are 30000 ms, i.e. 30 seconds to connect and 30 seconds waiting for
            // data while reading; every request method uses the same pair.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("User-Agent", userAgent);
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
            // Setup failures are reported synchronously on the calling thread, with -1 as the
            // status argument, before any task exists; the return value mirrors that.
            current.onError3("setting/deviceInfo_GET", -1,
                    ErrorCodes.requestError);
            return -1;
        } catch (IOException ex) {
            ex.printStackTrace();
            current.onError3("setting/deviceInfo_GET", -1,
                    ErrorCodes.ioError);
            return -1;
        }

        // リクエスト実行
        ApiRequest internalTask = new DeviceInfoRequest(this, current);
        new AsyncRequestTask().execute(internalTask);
        return 0;
    }

    /**
     * 料金単価取得要求 カレントのレスポンスに置き換え後、NW API接続で料金単価取得要求を送信する。
     * 接続要求後は指定クラス型ではないので、コールバックで型判定する。
     *
     * @param boxId     BOX ID
     * @param appSecret アプリシークレット
     * @param current   レスポンス
     * @return 要求の実行を受理したかどうか
     */
    public int getBillSetting(BoxId boxId, TagValue appSecret,
                                  ResponseCallback current) {
        // リクエスト実行後、こちらのコールバックを実行するための置換
        if (current.getClass() != RequestDispatcher.class) {
            // Same wrapping rule as getDeviceInfo, but the dispatcher is primed through
            // startTerminal.
            RequestDispatcher dispatcher = new RequestDispatcher(current);
            dispatcher.startTerminal(boxId, appSecret, dispatcher);
            current = dispatcher;
        }
        try {
            String path = getTaApiUrl() + "setting/billSetting"
                    + "?boxId=" + boxId.getValue();

            path += "&appSecret=" + appSecret.getValue();

            // Logging here comes before new URL, so the path is logged even when it turns out
            // malformed; getDeviceInfo logs only after the URL is built.
            if (Logger.debugEnabled) {
                Logger.debug(this.getClass(), "料金単価取得要求");
            }
            if (Logger.traceEnabled) {
                Logger.verbose(this.getClass(), path);
            }
            URL url = new URL(path);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            // Unlike getDeviceInfo, this GET asks for a JSON reply explicitly.
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", userAgent);
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
            // The label carries a _GET suffix, which keeps these errors apart from the
            // registerBillSetting POST, labelled without it.
            current.onError3("setting/billSetting_GET", -1,
                    ErrorCodes.requestError);
            return -1;
        } catch (IOException ex) {
            ex.printStackTrace();
            current.onError3("setting/billSetting_GET", -1,
                    ErrorCodes.ioError);
            return -1;
        }

        // リクエスト実行
        ApiRequest internalTask = new BillSettingTask(this, current);
        new AsyncRequestTask().execute(internalTask);
        return 0;
    }

    /**
     * 端末アプリID取得要求
     *
     * @param appSecret アプリシークレット
     * @param current   実行結果を受け取るコールバック
     * @return 要求の実行を受理したかどうか
     */
    public int fetchTerminalAppId(TagValue appSecret, ResponseCallback current) {
        // No RequestDispatcher wrapping here: the caller's callback receives the task's result and
        // any setup error directly.
        try {
            // The path has a slash before the query, giving base +
            // "setting/terminalAppId/?appSecret=" + secret; no boxId is sent.
            String path = new String(getTaApiUrl()
                    + "setting/terminalAppId" + "/" + "?appSecret="
                    + appSecret.getValue());
            URL url = new URL(path);
            if (Logger.debugEnabled) {
                Logger.debug(this.getClass(), "端末アプリID取得要求");
            }
            if (Logger.traceEnabled) {
                Logger.verbose(this.getClass(), path);
            }
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("User-Agent", userAgent);
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
            current.onError3("setting/terminalAppId/", -1,
                    ErrorCodes.requestError);
            return -1;
        } catch (IOException ex) {
            ex.printStackTrace();
            current.onError3("setting/terminalAppId/", -1,
                    ErrorCodes.ioError);
            return -1;
        }

        // リクエスト実行
        ApiRequest internalTask = new TerminalAppIdTask(this, current);
        new AsyncRequestTask().execute(internalTask);
        return 0;
    }

    /**
     * 端末情報一覧取得要求 カレントのレスポンスに置き換え後、NW API接続で端末情報一覧要求を送信する。
     * 接続要求後は指定クラス型ではないので、コールバックで型判定する。
     *
     * @param boxId     BOX ID
     * @param appSecret アプリシークレット
     * @param mode      モード
     * @param current   コールバック
     * @return 要求の実行を受理したかどうか
     */
    public int getTerminal(BoxId boxId, TagValue appSecret, String mode,
                               ResponseCallback current) {
        // リクエスト実行後、こちらのコールバックを実行するための置換
        if (current.getClass() != RequestDispatcher.class) {
            RequestDispatcher dispatcher = new RequestDispatcher(current);
            // Primed with mode as well, so the dispatcher holds every argument of this call,
            // including a null boxId or mode.
            dispatcher.startNamedPair(boxId, appSecret, mode, dispatcher);
            current = dispatcher;
        }
        try {
            // appSecret is always the first parameter; boxId and mode are appended only when
            // non-null. Example: boxId null and mode "m" give
            // ...setting/terminal?appSecret=S&mode=m.
            String path = getTaApiUrl() + "setting/terminal"
                    + "?appSecret=" + appSecret.getValue();
            if (boxId != null) {
                path += "&boxId=" + boxId.getValue();
            }
            if (mode != null) {
                path += "&mode=" + mode;
            }

            URL url = new URL(path);
            if (Logger.debugEnabled) {
                Logger.debug(this.getClass(), "端末情報一覧取得要求");
            }
            if (Logger.traceEnabled) {
                Logger.verbose(this.getClass(), path);
            }
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("User-Agent", userAgent);
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
            current.onError3("setting/terminal_GET", -1,
                    ErrorCodes.requestError);
            return -1;
        } catch (IOException ex) {
            ex.printStackTrace();
            current.onError3("setting/terminal_GET", -1,
                    ErrorCodes.ioError);
            return -1;
        }

        // リクエスト実行
        ApiRequest internalTask = new TerminalFetchTask(this, current);
        new AsyncRequestTask().execute(internalTask);
        return 0;
    }

    /**
     * 機器情報一覧取得要求 カレントのレスポンスに置き換え後、NW API接続で機器情報一覧要求を送信する。
     * 接続要求後は指定クラス型ではないので、コールバックで型判定する。
     *
     * @param appSecret アプリシークレット
     * @param mode      モード
     * @param current   実行結果を受け取るコールバック
     * @return 要求の実行を受理したかどうか
     */
    public int getBoxInfo(TagValue appSecret, String mode,
                              ResponseCallback current) {
        // リクエスト実行後、こちらのコールバックを実行するための置換
        if (current.getClass() != RequestDispatcher.class) {
            RequestDispatcher dispatcher = new RequestDispatcher(current);
            // Primed through startPath with appSecret and mode; this listing takes no boxId.
            dispatcher.startPath(appSecret, mode, dispatcher);
            current = dispatcher;
        }

        try {
            String path = new String(getTaApiUrl() + "setting/boxInfo"
                    + "?appSecret=" + appSecret.getValue());
            // A null mode leaves the parameter out entirely rather than sending an empty value.
            if (mode != null) {
                path += "&mode=" + mode;
            }
            URL url = new URL(path);
            if (Logger.debugEnabled) {
                Logger.debug(this.getClass(), "機器情報一覧取得要求");
            }
            if (Logger.traceEnabled) {
                Logger.verbose(this.getClass(), path);
            }
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("User-Agent", userAgent);
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
            // This label has no _GET suffix, so it is the same as the one deleteBox uses for its
            // PUT to the same path.
            current.onError3("setting/boxInfo", -1,
                    ErrorCodes.requestError);
            return -1;
        } catch (IOException ex) {
            ex.printStackTrace();
            current.onError3("setting/boxInfo", -1, ErrorCodes.ioError);
            return -1;
        }

        // リクエスト実行
        ApiRequest internalTask = new BoxInfoFetchJsonTask(this, current);
        new AsyncRequestTask().execute(internalTask);
        return 0;
    }

    /**
     * ユーザ情報取得要求 カレントのレスポンスに置き換え後、NW API接続でユーザ情報要求を送信する。
     * 接続要求後は指定クラス型ではないので、コールバックで型判定する。
     *
     * @param terminalId 端末アプリID
     * @param appSecret  アプリシークレット
     * @param current    実行結果を受け取るコールバック
     * @return 要求の実行を受理したかどうか
     */
    public int getUserInfo(String terminalId, TagValue appSecret,
                               ResponseCallback current) {
        // Same wrapping rule as the other getters, primed through startByName with the terminal
        // id.
        if (current.getClass() != RequestDispatcher.class) {
            RequestDispatcher dispatcher = new RequestDispatcher(current);
            dispatcher.startByName(terminalId, appSecret, dispatcher);
            current = dispatcher;
        }

        try {
            // terminalId is a plain String concatenated as it is; a null value becomes the text
            // null in the query rather than an exception.
            String path = getTaApiUrl() + "setting/userInfo"
                    + "?terminalAppId=" + terminalId;

            path += "&appSecret=" + appSecret.getValue();

            URL url = new URL(path);
            if (Logger.debugEnabled) {
                Logger.debug(this.getClass(), "ユーザ情報取得要求");
            }
            if (Logger.traceEnabled) {
                Logger.verbose(this.getClass(), path);
            }
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("User-Agent", userAgent);
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
            current.onError3("setting/userInfo", -1,
                    ErrorCodes.requestError);
            return -1;
        } catch (IOException ex) {
            ex.printStackTrace();
            current.onError3("setting/userInfo", -1,
                    ErrorCodes.ioError);
            return -1;
        }

        // リクエスト実行
        ApiRequest internalTask = new UserInfoTask(this, current);
        new AsyncRequestTask().execute(internalTask);
        return 0;
    }

    /**
     * ログイン要求(一時トークンあり) NW API接続でログイン要求を送信する。
     *
     * @param appSecret     アプリシークレット
     * @param tempAccToken  一時アクセストークン
     * @param terminalAppId 端末アプリID
     * @param current       実行結果を受け取るコールバック
     * @return 要求の実行を受理したかどうか
     */
    public int loginWithTempToken(TagValue appSecret, String tempAccToken,
                                      String terminalAppId, ResponseCallback current) {
        // Neither login method wraps the callback, so results go straight to the caller's object.
        try {
            String path = getTaApiUrl() + "setting/login"
                    + "/?appSecret=" + appSecret.getValue();

            URL url = new URL(path);
            if (Logger.debugEnabled) {
                Logger.debug(this.getClass(), "ログイン要求（一時トークン）");
            }
            if (Logger.traceEnabled) {
                Logger.verbose(this.getClass(), path);
            }
            // The temporary token is never written to the log; only a fixed mask and the terminal
            // id are.
            if (Logger.traceEnabled) {
                Logger.verbose(this.getClass(), "tempAccessToken:****"
                        + ", terminalAppId:" + terminalAppId);
            }
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Content-Type",
                    "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            // setDoOutput(true) marks the connection as carrying a request body, which writing the
            // JSON body needs.
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("User-Agent", userAgent);

            // The body is {"tempAccToken":..., "terminalAppId":...}; put with a null value removes
            // the key, so a null token simply leaves that key out.
            requestBody = new JSONObject();
            requestBody.put("tempAccToken", tempAccToken);
            requestBody.put("terminalAppId", terminalAppId);
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
            current.onError3("setting/login/", -1,
                    ErrorCodes.requestError);
            return -1;
        } catch (IOException ex) {
            ex.printStackTrace();
            current.onError3("setting/login/", -1,
                    ErrorCodes.ioError);
            return -1;
        } catch (JSONException ex) {
            // A JSONException from building the body is classed as a request error, like a
            // malformed URL.
            ex.printStackTrace();
            current.onError3("setting/login/", -1,
                    ErrorCodes.requestError);
            return -1;
        }

        // リクエスト実行
        ApiRequest internalTask = new LoginTask(this, current);
        new AsyncRequestTask().execute(internalTask);
        return 0;
    }

    /**
     * ログイン要求(端末アプリIDのみ) NW API接続でログイン要求を送信する。
     *
     * @param appSecret     アプリシークレット
     * @param terminalAppId 端末アプリID
     * @param current       実行結果を受け取るコールバック
     * @return 要求の実行を受理したかどうか
     */
    public int loginWithTerminalAppId(TagValue appSecret, String terminalAppId,
                                          ResponseCallback current) {
        try {
            // Same path and headers as loginWithTempToken; only the body differs, carrying
            // terminalAppId alone.
            String path = getTaApiUrl() + "setting/login"
                    + "/?appSecret=" + appSecret.getValue();
            URL url = new URL(path);
            if (Logger.debugEnabled) {
                Logger.debug(this.getClass(), "ログイン要求（端末アプリIDのみ）");
            }
            if (Logger.traceEnabled) {
                Logger.verbose(this.getClass(), path);
            }
            if (Logger.traceEnabled) {
                Logger.verbose(this.getClass(), "terminalAppId:"
                        + terminalAppId);
            }
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Content-Type",
                    "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("User-Agent", userAgent);

            requestBody = new JSONObject();
            requestBody.put("terminalAppId", terminalAppId);
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
            current.onError3("setting/login/", -1,
                    ErrorCodes.requestError);
            return -1;
        } catch (IOException ex) {
            ex.printStackTrace();
            current.onError3("setting/login/", -1,
                    ErrorCodes.ioError);
            return -1;
        } catch (JSONException ex) {
            ex.printStackTrace();
            current.onError3("setting/login/", -1,
                    ErrorCodes.requestError);
            return -1;
        }

        // リクエスト実行
        ApiRequest internalTask = new LoginRequest(this, current);
        new AsyncRequestTask().execute(internalTask);
        return 0;
    }

    /**
     * 紐付け登録要求 カレントのレスポンスに置き換え後、NW API接続で紐付け登録要求を送信する。
     * 接続要求後は指定クラス型ではないので、コールバックで型判定する。
     *
     * @param boxId     BOX ID
     * @param appSecret アプリシークレット
     * @param current   実行結果を受け取るコールバック
     * @return 要求の実行を受理したかどうか
     */
    public int registerPairing(BoxId boxId, TagValue appSecret,
                                   ResponseCallback current) {
        // リクエスト実行後、こちらのコールバックを実行するための置換
        if (current.getClass() != RequestDispatcher.class) {
            RequestDispatcher dispatcher = new RequestDispatcher(current);
            // Primed through startSender with boxId and appSecret.
            dispatcher.startSender(boxId, appSecret, dispatcher);
            current = dispatcher;
        }
        try {
            // Every value goes in the query, including a fixed houseFlag=false; this POST writes
            // no body and never sets setDoOutput.
            String path = getTaApiUrl()
                    + "setting/pairing"
                    + "/?appSecret="
                    + appSecret.getValue()
                    + "&boxId="
                    + boxId.getValue()
                    + "&houseFlag=false";
            URL url = new URL(path);
            if (Logger.debugEnabled) {
                Logger.debug(this.getClass(), "紐付け登録要求");
            }
            if (Logger.traceEnabled) {
                Logger.verbose(this.getClass(), path);
            }
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setDoInput(true);
            connection.setRequestProperty("User-Agent", userAgent);
        } catch (MalformedURLException ex) {
            // Both setup failures use pairingError here, unlike the split between requestError and
            // ioError elsewhere; the label is shared with deletePairing.
            ex.printStackTrace();
            current.onError3("setting/pairing/", -1,
                    ErrorCodes.pairingError);
            return -1;
        } catch (IOException ex) {
            ex.printStackTrace();
            current.onError3("setting/pairing/", -1,
                    ErrorCodes.pairingError);
            return -1;
        }

        // リクエスト実行
        ApiRequest internalTask = new PairingRequest(this, current);
        new AsyncRequestTask().execute(internalTask);
        return 0;
    }

    /**
     * 機器情報登録要求 カレントのレスポンスに置き換え後、NW API接続で機器情報登録要求を送信する。
     * 接続要求後は指定クラス型ではないので、コールバックで型判定する。
     *
     * @param boxId      BOX ID
     * @param appSecret  アプリシークレット
     * @param deviceInfo SytalinDeviceオブジェクト
     * @param current    実行結果を受け取るコールバック
     * @return 要求の実行を受理したかどうか
     */
    public int registerDevice(BoxId boxId, TagValue appSecret,
                                  app.sytalin.DeviceInfo deviceInfo, ResponseCallback current) {
        if (current.getClass() != RequestDispatcher.class) {
            RequestDispatcher dispatcher = new RequestDispatcher(current);
            // Primed through startGroup with the device object as well; the same object is
            // serialized into the body below.
            dispatcher.startGroup(boxId, appSecret, deviceInfo, dispatcher);
            current = dispatcher;
        }
        try {
            String path = getTaApiUrl() + "setting/deviceInfo"
                    + "?boxId=" + boxId.getValue();

            path += "&appSecret=" + appSecret.getValue();

            URL url = new URL(path);
            if (Logger.debugEnabled) {
                Logger.debug(this.getClass(), "機器情報登録要求");
            }
            if (Logger.traceEnabled) {
                Logger.verbose(this.getClass(), path);
            }
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Content-Type",
                    "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("User-Agent", userAgent);

            // Body shape: {"type":"sytalinLite","sytalinData":...,"labelData":...}.
            // updateDeviceInfo sends the same three keys plus "mode".
            requestBody = new JSONObject();
            requestBody.put("type", "sytalinLite");
            // A null deviceInfo throws NullPointerException on these calls, which neither catch
            // handles.
            requestBody.put("sytalinData", deviceInfo.toJson(true));
            requestBody.put("labelData", deviceInfo.getLabelData().toJson());
        } catch (MalformedURLException ex) {
            // Every setup failure, whether URL, I/O or JSON, reports deviceInfoError.
            ex.printStackTrace();
            current.onError3("setting/deviceInfo", -1,
                    ErrorCodes.deviceInfoError);
            return -1;
        } catch (IOException | JSONException ex) {
            ex.printStackTrace();
            current.onError3("setting/deviceInfo", -1,
                    ErrorCodes.deviceInfoError);
            return -1;
        }

        // リクエスト実行
        ApiRequest internalTask = new DeviceInfoUpload(this, current);
        new AsyncRequestTask().execute(internalTask);
        return 0;
    }

    /**
     * 機器情報変更要求 カレントのレスポンスに置き換え後、NW API接続で機器情報変更要求を送信する。
     * 接続要求後は指定クラス型ではないので、コールバックで型判定する。
     *
     * @param boxId      BOX ID
     * @param appSecret  アプリシークレット
     * @param mode       動作モード(1:削除, それ以外:ラベル更新)
     * @param deviceInfo SytalinDeviceオブジェクト
     * @param current    実行結果を受け取るコールバック
     * @return 要求の実行を受理したかどうか
     */
    public int updateDeviceInfo(BoxId boxId, TagValue appSecret, int mode,
                                    app.sytalin.DeviceInfo deviceInfo, ResponseCallback current) {
        if (current.getClass() != RequestDispatcher.class) {
            RequestDispatcher dispatcher = new RequestDispatcher(current);
            // Primed through startIndex with every argument, mode and deviceInfo included.
            dispatcher.startIndex(boxId, appSecret, mode, deviceInfo, dispatcher);
            current = dispatcher;
        }
        try {
            // The body is built before the URL, so a JSONException here is reported before any
            // connection is opened.
            requestBody = new JSONObject();
            // Only mode 1 means delete; any other value, such as 0, 2 or -1, sends labelUpdate.
            requestBody.put("mode", (mode == 1 ? "delete" : "labelUpdate"));
            requestBody.put("type", "sytalinLite");
            requestBody.put("sytalinData", deviceInfo.toJson(true));
            requestBody.put("labelData", deviceInfo.getLabelData().toJson());

            String path = getTaApiUrl() + "setting/deviceInfo"
                    + "?boxId=" + boxId.getValue();

            path += "&appSecret=" + appSecret.getValue();

            URL url = new URL(path);
            if (Logger.debugEnabled) {
                Logger.debug(this.getClass(), "機器情報変更要求");
            }
            if (Logger.traceEnabled) {
                Logger.verbose(this.getClass(), path);
            }
            connection = (HttpURLConnection) url.openConnection();
            // PUT to the same deviceInfo path that getDeviceInfo reads with GET and registerDevice
            // writes with POST.
            connection.setRequestMethod("PUT");
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Content-Type",
                    "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("User-Agent", userAgent);
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
            current.onError3("setting/deviceInfo", -1,
                    ErrorCodes.requestError);
            return -1;
        } catch (IOException ex) {
            ex.printStackTrace();
            current.onError3("setting/deviceInfo", -1,
                    ErrorCodes.ioError);
            return -1;
        } catch (JSONException ex) {
            ex.printStackTrace();
            current.onError3("setting/deviceInfo", -1,
                    ErrorCodes.requestError);
            return -1;
        }

        // リクエスト実行
        DeviceInfoUploader upload = new DeviceInfoUploader(this, current);
        new AsyncRequestTask().execute(upload);
        return 0;
    }

    /**
     * 料金単価登録要求 カレントのレスポンスに置き換え後、NW API接続で料金単価登録要求を送信する。
     * 接続要求後は指定クラス型ではないので、コールバックで型判定する。
     *
     * @param boxId     BOX ID
     * @param appSecret アプリシークレット
     * @param json      料金単価JSONオブジェクト
     * @param current   実行結果を受け取るコールバック
     * @param ccReReq   コールバックを置き換えるかどうか
     * @return 要求の実行を受理したかどうか
     */
    public int registerBillSetting(BoxId boxId, TagValue appSecret,
                                       JSONObject json, ResponseCallback current, boolean ccReReq) {
        // When ccReReq is false, current is used as given even if it is not a RequestDispatcher;
        // when true, the usual exact-class rule applies.
        if (ccReReq && current.getClass() != RequestDispatcher.class) {
            RequestDispatcher dispatcher = new RequestDispatcher(current);
            dispatcher.startJson(boxId, appSecret, json, dispatcher);
            current = dispatcher;
        }
        try {
            String path = getTaApiUrl() + "setting/billSetting"
                    + "?boxId=" + boxId.getValue() + "&appSecret="
                    + appSecret.getValue();
            URL url = new URL(path);
            if (Logger.debugEnabled) {
                Logger.debug(this.getClass(), "料金単価登録要求");
            }
            if (Logger.traceEnabled) {
                Logger.verbose(this.getClass(), path);
            }
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Content-Type",
                    "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("User-Agent", userAgent);

            // The caller's JSONObject itself is stored, not a copy, so changes made to it after
            // this call are visible through requestBody.
            requestBody = json;
            if (Logger.traceEnabled) {
                Logger.verbose(this.getClass(), requestBody.toString());
            }
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
            current.onError3("setting/billSetting", -1,
                    ErrorCodes.requestError);
            return -1;
        } catch (IOException ex) {
            ex.printStackTrace();
            current.onError3("setting/billSetting", -1,
                    ErrorCodes.ioError);
            return -1;
        }

        // リクエスト実行
        ApiRequest internalTask = new BillSettingUpdateTask(this, current);
        new AsyncRequestTask().execute(internalTask);
        return 0;
    }

    /**
     * 端末情報登録要求 カレントのレスポンスに置き換え後、NW API接続で端末情報登録要求を送信する。
     * 接続要求後は指定クラス型ではないので、コールバックで型判定する。
     *
     * @param appSecret     アプリシークレット
     * @param name          端末名
     * @param os            OS
     * @param osVersion     OSバージョン
     * @param pushId        プッシュ通知ID
     * @param notifySetting 通知設定
     * @param alivePeriod   状態変化通知設定
     * @param current       実行結果を受け取るコールバック
     * @param ccReReq       コールバックを置き換えるかどうか
     * @return 要求の実行を受理したかどうか
     */
    public int registerTerminal(TagValue appSecret, String name, String os,
                                    String osVersion, String pushId, JSONObject notifySetting,
                                    JSONArray alivePeriod, ResponseCallback current, boolean ccReReq) {
        // Same ccReReq rule as registerBillSetting. current is switched to the dispatcher before
        // startFullRequest, so the dispatcher is passed to itself just as in the other methods.
        if (ccReReq && current.getClass() != RequestDispatcher.class) {
            RequestDispatcher dispatcher = new RequestDispatcher(current);
            current = dispatcher;
            dispatcher.startFullRequest(
                    appSecret, name, os, osVersion, pushId, notifySetting,
                    alivePeriod, current);
        }
        try {
            String path = getTaApiUrl() + "setting/terminal"
                    + "?appSecret=" + appSecret.getValue();
            URL url = new URL(path);
            if (Logger.debugEnabled) {
                Logger.debug(this.getClass(), "端末情報登録要求");
            }
            if (Logger.traceEnabled) {
                Logger.verbose(this.getClass(), path);
            }
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Content-Type",
                    "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("User-Agent", userAgent);

            // The four string fields from the arguments seed the JSONObject through this map; the
            // remaining keys are added afterwards.
            HashMap<String, String> terminalInfo = new HashMap<String, String>();
            terminalInfo.put("name", name);
            terminalInfo.put("os", os);
            terminalInfo.put("osVersion", osVersion);
            terminalInfo.put("pushId", pushId);
            // appName joins a fixed prefix, a fixed 1 and the running app's version name with
            // colons; for a version name of 2.3 it reads spremote_a:1:2.3.
            terminalInfo.put("appName", "spremote_a" + ":" + "1" + ":"
                            + AppModel.getInstance().getAppVersionName());
            requestBody = new JSONObject(terminalInfo);
            // The two optional settings are sent only when non-null, under keys that differ from
            // the parameter names: notifySettingUpdate and notifyStatusChange.
            if (notifySetting != null) {
                requestBody.put("notifySettingUpdate", notifySetting);
            }

            if (alivePeriod != null) {
                requestBody.put("notifyStatusChange", alivePeriod);
            }

            // Both values are the same for every registration, whatever the arguments.
            requestBody.put("permitTidLogin", 1);
            requestBody.put("expireSecTidLogin", 0);

            if (Logger.traceEnabled) {
                Logger.verbose(this.getClass(), requestBody.toString());
            }
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
            current.onError3("setting/terminal", -1,
                    ErrorCodes.requestError);
            return -1;
        } catch (IOException ex) {
            ex.printStackTrace();
            current.onError3("setting/terminal", -1,
                    ErrorCodes.ioError);
            return -1;
        } catch (JSONException ex) {
            ex.printStackTrace();
            current.onError3("setting/terminal", -1,
                    ErrorCodes.requestError);
            return -1;
        }

        // リクエスト実行
        ApiRequest internalTask = new TerminalUpdateTask(this, current);
        new AsyncRequestTask().execute(internalTask);
        return 0;
    }

    /**
     * 仮アダプタ登録要求 カレントのレスポンスに置き換え後、NW API接続で仮アダプタ登録要求を送信する。
     * 接続要求後は指定クラス型ではないので、コールバックで型判定する。
     *
     * @param appSecret アプリシークレット
     * @param tempBox   仮アダプタ情報
     * @param current   実行結果を受け取るコールバック
     * @return 要求の実行を受理したかどうか
     */
    public int registerTempBox(TagValue appSecret, JSONObject tempBox,
                                   ResponseCallback current) {
        if (current.getClass() != RequestDispatcher.class) {
            RequestDispatcher dispatcher = new RequestDispatcher(current);
            // Primed through startBody with the temporary box JSON.
            dispatcher.startBody(appSecret, tempBox, dispatcher);
            current = dispatcher;
        }
        try {
            String path = getTaApiUrl() + "setting/tempBoxInfo"
                    + "?appSecret=" + appSecret.getValue();
            URL url = new URL(path);
            if (Logger.debugEnabled) {
                Logger.debug(this.getClass(), "仮アダプタ登録要求");
            }
            if (Logger.traceEnabled) {
                Logger.verbose(this.getClass(), path);
            }
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Content-Type",
                    "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("User-Agent", userAgent);

            // As in registerBillSetting, the caller's object is stored directly as the body, with
            // no checks on its content here.
            requestBody = tempBox;
            if (Logger.traceEnabled) {
                Logger.verbose(this.getClass(), requestBody.toString());
            }
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
            current.onError3("setting/tempBoxInfo", -1,
                    ErrorCodes.requestError);
            return -1;
        } catch (IOException ex) {
            ex.printStackTrace();
            current.onError3("setting/tempBoxInfo", -1,
                    ErrorCodes.ioError);
            return -1;
        }

        // リクエスト実行
        ApiRequest internalTask = new TempBoxInfoUpdateTask(this, current);
        new AsyncRequestTask().execute(internalTask);
        return 0;
    }

    /**
     * 紐付け登録解除要求 カレントのレスポンスに置き換え後、NW API接続で紐付け登録解除要求を送信する。
     * 接続要求後は指定クラス型ではないので、コールバックで型判定する。
     *
     * @param boxId         BOX ID
     * @param terminalAppId 端末アプリID
     * @param appSecret     アプリシークレット
     * @param current       実行結果を受け取るコールバック
     * @return 要求の実行を受理したかどうか
     */
    public int deletePairing(BoxId boxId, String terminalAppId,
                                 TagValue appSecret, ResponseCallback current) {
        if (current.getClass() != RequestDispatcher.class) {
            RequestDispatcher dispatcher = new RequestDispatcher(current);
            // Primed through startTarget, the only priming call here that receives terminalAppId
            // together with boxId.
            dispatcher.startTarget(boxId, terminalAppId, appSecret, dispatcher);
            current = dispatcher;
        }
        try {
            // Removing a pairing is a PUT to the same pairing path that registerPairing POSTs to,
            // with terminalAppId added to the query and no body.
            String path = getTaApiUrl()
                    + "setting/pairing"
                    + "/?appSecret="
                    + appSecret.getValue()
                    + "&terminalAppId="
                    + terminalAppId
                    + "&boxId="
                    + boxId.getValue()
                    + "&houseFlag=false";
            URL url = new URL(path);
            if (Logger.debugEnabled) {
                Logger.debug(this.getClass(), "紐付け登録解除要求");
            }
            if (Logger.traceEnabled) {
                Logger.verbose(this.getClass(), path);
            }
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("PUT");
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("User-Agent", userAgent);
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
            current.onError3("setting/pairing/", -1,
                    ErrorCodes.requestError);
            return -1;
        } catch (IOException ex) {
            ex.printStackTrace();
            current.onError3("setting/pairing/", -1,
                    ErrorCodes.ioError);
            return -1;
        }

        // リクエスト実行
        ApiRequest internalTask = new PairingStatusRequest(this, current);
        new AsyncRequestTask().execute(internalTask);
        return 0;
    }

    /**
     * アダプタ削除要求 カレントのレスポンスに置き換え後、NW API接続でアダプタ削除要求を送信する。
     * 接続要求後は指定クラス型ではないので、コールバックで型判定する。
     *
     * @param boxId     BOX ID
     * @param appSecret アプリシークレット
     * @param current   実行結果を受け取るコールバック
     * @return 要求の実行を受理したかどうか
     */
    public int deleteBox(BoxId boxId, TagValue appSecret,
                             ResponseCallback current) {
        if (current.getClass() != RequestDispatcher.class) {
            RequestDispatcher dispatcher = new RequestDispatcher(current);
            dispatcher.startBodyRequest(boxId, appSecret, dispatcher);
            current = dispatcher;
        }
        try {
            // A PUT with no body to the boxInfo path; getBoxInfo reads the same path with GET.
            String path = getTaApiUrl() + "setting/boxInfo"
                    + "?boxId=" + boxId.getValue() + "&appSecret="
                    + appSecret.getValue();

            URL url = new URL(path);
            if (Logger.debugEnabled) {
                Logger.debug(this.getClass(), "アダプタ削除要求");
            }
            if (Logger.traceEnabled) {
                Logger.verbose(this.getClass(), path);
            }
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("PUT");
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("User-Agent", userAgent);
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
            current.onError3("setting/boxInfo", -1,
                    ErrorCodes.requestError);
            return -1;
        } catch (IOException ex) {
            ex.printStackTrace();
            current.onError3("setting/boxInfo", -1, ErrorCodes.ioError);
            return -1;
        }

        // リクエスト実行
        ApiRequest internalTask = new BoxInfoFetchTask(this, current);
        new AsyncRequestTask().execute(internalTask);
        return 0;
    }

    /**
     * Returns the nested SettingApi.DeviceInfo, not app.sytalin.DeviceInfo, with null strings and
     * an empty PlaceInfo ready for loadFrom.
     */
    public DeviceInfo createDeviceInfo() {
        return new DeviceInfo();
    }

    /**
     * The only way for code outside SettingApi to get a UserInfo, since its constructor is
     * private; every field stays null or false until loadFrom is called.
     */
    public UserInfo createUserInfo() {
        return new UserInfo();
    }

}
