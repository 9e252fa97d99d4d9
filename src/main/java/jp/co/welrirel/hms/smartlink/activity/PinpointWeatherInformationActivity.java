/*
 * Shows a pinpoint weather screen: the area, today's temperature and humidity passed in by the
 * caller, a current-weather icon, up to five upcoming hourly points, up to three upcoming days,
 * four daily indexes for today and a credit line. onCreate binds every view field and then starts
 * loadWeather. Its callback switches to the UI thread and hands the same JSON to setPoints and
 * setWeekly, and both of them turn weather codes into icons through weatherCodeToIcon. When the
 * returned area is "E0001", the request is sent again with the fixed code "1000005". The static
 * helpers need no instance: loadObservatoryArea uses getArea, getPointTemp and getPointHumidity to
 * fill views with matching ids in any activity it is given.
 */
package jp.co.welrirel.hms.smartlink.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.SmartLinkClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import smartlink.appliance.ErrorCodes;
import smartlink.appliance.ImageIds;
import smartlink.appliance.LayoutIds2;
import smartlink.appliance.Logger;
import smartlink.appliance.StringIds2;
import common.ViewIds;

/**
 * Relies on BaseActivity for showProgress, dismissProgress, showMessage and MessageCallback. The
 * view fields below stay null until onCreate binds them, and the API callbacks write to them, so
 * no request may start before that binding is done.
 */
public class PinpointWeatherInformationActivity extends BaseActivity {

    /**
     * Header views. areaView first shows the area from the intent and is then overwritten by the
     * area in the API reply. temperatureView and humidityView keep the intent values for the life
     * of the screen.
     */
    private TextView areaView;
    private TextView dateView;
    private TextView temperatureView;
    private TextView humidityView;

    /**
     * Set by setPoints from the weather code of the last point, in array order, whose time is
     * already in the past.
     */
    private ImageView currentWeatherIcon;

    /**
     * Icon and label pairs for today's laundry, pollen, yellow sand and PM2.5 indexes. The two
     * views of a pair are always hidden or shown together. Even the icons are TextViews, and
     * onCreate casts them that way.
     */
    private TextView washIconView;
    private TextView washTextView;

    private TextView pollenIconView;
    private TextView pollenTextView;

    private TextView yellowSandIconView;
    private TextView yellowSandTextView;

    private TextView pm25IconView;
    private TextView pm25TextView;

    /**
     * Five hourly slots that setPoints fills in order. A slot with no upcoming point keeps
     * whatever the layout gave it.
     */
    private TextView hourly1TimeView;
    private TextView hourly2TimeView;
    private TextView hourly3TimeView;
    private TextView hourly4TimeView;
    private TextView hourly5TimeView;

    private ImageView hourly1IconView;
    private ImageView hourly2IconView;
    private ImageView hourly3IconView;
    private ImageView hourly4IconView;
    private ImageView hourly5IconView;

    private TextView hourly1TempView;
    private TextView hourly2TempView;
    private TextView hourly3TempView;
    private TextView hourly4TempView;
    private TextView hourly5TempView;

    /**
     * Three daily slots that setWeekly fills from entries after today. Each slot has a weekday
     * label, an icon, a max/min temperature text and a precipitation probability text.
     */
    private TextView weekly1DateView;
    private TextView weekly2DateView;
    private TextView weekly3DateView;

    private ImageView weekly1IconView;
    private ImageView weekly2IconView;
    private ImageView weekly3IconView;

    private TextView weekly1TempView;
    private TextView weekly2TempView;
    private TextView weekly3TempView;

    private TextView weekly1PopView;
    private TextView weekly2PopView;
    private TextView weekly3PopView;

    /**
     * Receives the CREDIT field of the reply, or empty text when the field is absent.
     */
    private TextView creditView;

    /**
     * Created with the no-argument constructor, so it binds to the looper of the thread that
     * constructs the activity, which is the main thread. The error dialog posted through it
     * therefore runs on the UI thread.
     */
    private Handler handler = new Handler();

    /**
     * JSONから地方を取得します。
     *
     * @param json JSONオブジェクト
     * @return 地方
     */
    public static String getArea(JSONObject json) {
        // Starts as an empty string, so a reply with no AREA key, or an unreadable one, yields "".
        // Callers compare the result with "E0001" to decide on a retry, so an empty area takes the
        // normal display path and shows blank area text.
        String area = "";

        try {
            if (json.has("AREA")) {
                area = json.getString("AREA");
            }
        } catch (JSONException e) {
            // A JSON error is only printed. The method still returns the value it had, so callers
            // never see an exception from here.
            e.printStackTrace();
        }

        if (Logger.debugEnabled) Logger.debug(PinpointWeatherInformationActivity.class, "getArea: area: " + area);

        return area;
    }

    /**
     * JSONからクレジットを取得します。
     *
     * @param json JSONオブジェクト
     * @return クレジット
     */
    private String getCredit(JSONObject json) {
        // Works like getArea but reads CREDIT. Because an absent key returns "", the credit view
        // is cleared rather than keeping any text the layout had.
        String credit = "";

        try {
            if (json.has("CREDIT")) {
                credit = json.getString("CREDIT");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (Logger.debugEnabled) Logger.debug(PinpointWeatherInformationActivity.class, "getCredit: credit: " + credit);

        return credit;
    }

    /**
     * JSONから現在時刻以前で最も新しい地点の湿度を取得します。
     *
     * @param json JSONオブジェクト
     * @return 地域湿度
     */
    public static String getPointHumidity(JSONObject json) {
        // Uses the device clock in the default time zone, giving 0 to 23. Each point's HOUR is
        // compared against this value.
        int hourOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (Logger.debugEnabled) Logger.debug(PinpointWeatherInformationActivity.class, "getPointHumidity: hourOfDay: " + hourOfDay);

        String pointHumidity = "";

        try {
            if (json.has("PointList")) {
                JSONArray pointListArray = json.getJSONArray("PointList");

                if (Logger.debugEnabled) Logger.debug(PinpointWeatherInformationActivity.class, "getPointHumidity: pointListArray: " + pointListArray);

                // Walks PointList backwards, so with points in ascending hour order the first hit
                // is the latest point not after now. Example: HOURs 6, 9, 12 and 15 with hourOfDay
                // 13. Index 3 (15) is skipped, index 2 (12) matches, and that point's HUMIDITY is
                // returned.
                for (int i = pointListArray.length() - 1; i >= 0; i--) {
                    JSONObject point = pointListArray.getJSONObject(i);

                    if (Logger.debugEnabled) Logger.debug(PinpointWeatherInformationActivity.class, "getPointHumidity: point: " + point);

                    // Points without HOUR are passed over, and the search continues with earlier
                    // entries.
                    if (point.has("HOUR")) {
                        String hour = point.getString("HOUR");

                        if (Logger.debugEnabled) Logger.debug(PinpointWeatherInformationActivity.class, "getPointHumidity: hour: " + hour);

                        if (Integer.parseInt(hour) <= hourOfDay) {
                            if (point.has("HUMIDITY")) {
                                pointHumidity = point.getString("HUMIDITY");
                            }
                            // The loop stops at the first qualifying point even when it has no
                            // HUMIDITY. An earlier point is then never consulted, and the result
                            // stays "". If every HOUR is later than now, the result is also "".
                            break;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // A JSON error, such as an element that is not an object, ends the search and returns
            // whatever was found so far.
            e.printStackTrace();
        }

        if (Logger.debugEnabled) Logger.debug(PinpointWeatherInformationActivity.class, "getPointHumidity: pointHumidity: " + pointHumidity);

        return pointHumidity;
    }

    /**
     * JSONから現在時刻以前で最も新しい地点の温度を取得します。
     *
     * @param json JSONオブジェクト
     * @return 地点温度
     */
    public static String getPointTemp(JSONObject json) {
        // Mirrors getPointHumidity step for step, but reads TEMP from the chosen point.
        int hourOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (Logger.debugEnabled) Logger.debug(PinpointWeatherInformationActivity.class, "getPointTemp: hourOfDay: " + hourOfDay);

        String pointTemp = "";

        try {
            if (json.has("PointList")) {
                JSONArray pointListArray = json.getJSONArray("PointList");

                if (Logger.debugEnabled) Logger.debug(PinpointWeatherInformationActivity.class, "getPointTemp: pointListArray: " + pointListArray);

                // Backward scan. Example: HOURs 0, 3 and 6 at hourOfDay 2. Index 2 (6) and index 1
                // (3) are too late, so index 0 supplies the TEMP.
                for (int i = pointListArray.length() - 1; i >= 0; i--) {
                    JSONObject point = pointListArray.getJSONObject(i);

                    if (Logger.debugEnabled) Logger.debug(PinpointWeatherInformationActivity.class, "getPointTemp: point: " + point);

                    if (point.has("HOUR")) {
                        String hour = point.getString("HOUR");

                        if (Logger.debugEnabled) Logger.debug(PinpointWeatherInformationActivity.class, "getPointTemp: hour: " + hour);

                        if (Integer.parseInt(hour) <= hourOfDay) {
                            if (point.has("TEMP")) {
                                pointTemp = point.getString("TEMP");
                            }
                            // Stops at the first point not after now. If that point lacks TEMP,
                            // the result is "", even when an earlier point has a TEMP.
                            break;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (Logger.debugEnabled) Logger.debug(PinpointWeatherInformationActivity.class, "getPointTemp: pointTemp: " + pointTemp);

        return pointTemp;
    }

    /**
     * 本日の天気を取得し、指定された画面の地方・温度・湿度を更新します。
     * 地方が取得できない場合は既定の地域で再取得します。
     */
    public static void loadObservatoryArea(final Activity activity, String observatoryAreaCode) {

        // Formats today's date as yyyyMMdd with the default locale and time zone. It is sent with
        // the area code so the reply covers the current day.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        String date = simpleDateFormat.format(new Date());

        // Runs asynchronously and shows no progress dialog. The error callback only logs, so after
        // a failure the target views keep their previous text.
        AppModel.getInstance().getServiceHelper().getWeather(observatoryAreaCode, date, new SmartLinkClient.ApiCallback() {

            @Override
            public void onComplete(String command, final JSONObject json) {
                if (Logger.debugEnabled) Logger.debug(getClass(), "onComplete: start");

                if (Logger.debugEnabled) Logger.debug(getClass(), "onComplete: command: " + command);

                if (Logger.debugEnabled) Logger.debug(getClass(), "onComplete: json: " + json);

                // The callback thread is not guaranteed to be the main thread. Every view write
                // below therefore goes through runOnUiThread on the given activity.
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        String observatoryArea = getArea(json);

                        if (Logger.debugEnabled) Logger.debug(getClass(), "onComplete: observatoryArea: " + observatoryArea);

                        // An area of "E0001" starts a fresh request with the fixed code "1000005",
                        // and the views are left untouched until a reply with a different area
                        // arrives.
                        if ("E0001".equals(observatoryArea)) {

                            String observatoryAreaDefault = "1000005";
                            loadObservatoryArea(activity, observatoryAreaDefault);
                        } else {

                            ((TextView)activity.findViewById(ViewIds.area)).setText(observatoryArea);

                            // The temperature comes from the latest point not after the current
                            // hour. An empty value, or the text "null" (which Android's getString
                            // returns for a JSON null), shows the noData string instead.
                            String observatoryTemperature = getPointTemp(json);
                            if (TextUtils.isEmpty(observatoryTemperature) || "null".equals(observatoryTemperature)) {
                                ((TextView)activity.findViewById(ViewIds.observatoryTemperature)).setText(activity.getString(StringIds2.noData));
                            } else {
                                ((TextView)activity.findViewById(ViewIds.observatoryTemperature)).setText(observatoryTemperature);
                            }

                            // The humidity follows the same rule as the temperature above and is
                            // written to the observatoryHumidity view.
                            String observatoryHumidity = getPointHumidity(json);
                            if (TextUtils.isEmpty(observatoryHumidity) || "null".equals(observatoryHumidity)) {
                                ((TextView)activity.findViewById(ViewIds.observatoryHumidity)).setText(activity.getString(StringIds2.noData));
                            } else {
                                ((TextView)activity.findViewById(ViewIds.observatoryHumidity)).setText(observatoryHumidity);
                            }
                        }
                    }

                });
                if (Logger.debugEnabled) Logger.debug(getClass(), "onComplete: end");
            }

            @Override
            public void onError3(String command, int statusCode, String errorCode) {
                if (Logger.debugEnabled) Logger.debug(getClass(), "onError: start");

                if (Logger.debugEnabled) Logger.debug(getClass(), "onError: command: " + command);

                if (Logger.debugEnabled) Logger.debug(getClass(), "onError: code: " + errorCode);

                // Errors are only logged here. Nothing is shown to the user, and no retry is made.
                if (Logger.debugEnabled) Logger.debug(getClass(), "onError: end");
            }

        });
    }

    /**
     * 天気情報を取得して画面に表示します。
     *
     * @param areaCode 地域コード
     * @return 要求の結果
     */
    private int loadWeather(String areaCode) {

        // Returns the result of getCurrentWeather directly. onCreate shows the progress dialog
        // only when that result is 0. The fallback retry below dismisses the dialog when its own
        // result is negative.
        return AppModel.getInstance().getServiceHelper().getCurrentWeather(areaCode, new SmartLinkClient.ApiCallback() {

            @Override
            public void onComplete(String command, final JSONObject json) {
                if (Logger.debugEnabled) Logger.debug(getClass(), "onComplete: start");

                if (Logger.debugEnabled) Logger.debug(getClass(), "onComplete: command: " + command);

                if (Logger.debugEnabled) Logger.debug(getClass(), "onComplete: json: " + json);

                // The view fields are touched only on the UI thread. runOnUiThread runs the block
                // at once when already there and posts it otherwise.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        String observatoryArea = getArea(json);

                        if (Logger.debugEnabled) Logger.debug(getClass(), "onComplete: observatoryArea: " + observatoryArea);

                        if ("E0001".equals(observatoryArea)) {
                            // Makes the fallback notice visible before the retry. The progress
                            // dialog stays up across the retry and closes either when the retry
                            // result is negative or when the later reply is handled.
                            findViewById(ViewIds.areaFallbackNotice).setVisibility(View.VISIBLE);

                            String observatoryAreaDefault = "1000005";
                            if (loadWeather(observatoryAreaDefault) < 0) {
                                dismissProgress();
                            }
                        } else {
                            // Normal reply path: the area text is replaced, the hourly points and
                            // daily entries are filled from the same JSON, the credit is set, and
                            // only then is the dialog dismissed.
                            areaView.setText(observatoryArea);

                            setPoints(json);
                            setWeekly(json);

                            creditView.setText(getCredit(json));

                            dismissProgress();
                        }
                    }
                });
                if (Logger.debugEnabled) Logger.debug(getClass(), "onComplete: end");
            }

            @Override
            public void onError3(String command, int statusCode, String errorCode) {
                if (Logger.debugEnabled) Logger.debug(getClass(), "onError: start");

                if (Logger.debugEnabled) Logger.debug(getClass(), "onError: command: " + command);

                if (Logger.debugEnabled) Logger.debug(getClass(), "onError: state: " + statusCode);

                if (Logger.debugEnabled) Logger.debug(getClass(), "onError: code: " + errorCode);

                // Picks the specific message only when errorCode equals ErrorCodes.knownErrorCode.
                // Any other code gets the common message.
                final String message = errorCode.equals(ErrorCodes.knownErrorCode) ?
                    getString(StringIds2.knownErrorMessage) : getString(StringIds2.commonErrorMessage);

                // Posted through handler so the dialog work runs on the main thread. The progress
                // dialog closes first, so it is not left behind the message.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        dismissProgress();
                        showMessage(message, new MessageCallback() {

                            @Override
                            public void onDismissed(int which) {
                                // Closes the screen whichever button dismissed the message, so
                                // after a failed load the user never stays on a half-filled
                                // screen.
                                finish();
                            }

                        });
                    }
                });

                if (Logger.debugEnabled) Logger.debug(getClass(), "onError: end");
            }

        });
    }

    /**
     * 天気コードをアイコンのリソースIDに変換します。
     */
    private int weatherCodeToIcon(String code) {
        // Compares codes as strings, and the first matching branch wins. Any code listed in no
        // branch, including "" and null (since "x".equals(null) is false), falls to weather100, so
        // a valid resource id is always returned. Many codes share an icon; for example "132" uses
        // weather101. A new code should appear in exactly one branch.
        int id;

        if ("100".equals(code) || "123".equals(code) || "124".equals(code) || "130".equals(code) || "131".equals(code) ||
                "500".equals(code) || "600".equals(code)) {
            id = ImageIds.weather100;
        } else if ("101".equals(code) || "132".equals(code)) {
            id = ImageIds.weather101;
        } else if ("102".equals(code) || "103".equals(code) || "106".equals(code) || "107".equals(code) ||
                "120".equals(code) || "121".equals(code) || "140".equals(code) || "108".equals(code)) {
            id = ImageIds.weather102;
        } else if ("104".equals(code) || "105".equals(code) || "160".equals(code) || "170".equals(code)) {
            id = ImageIds.weather104;
        } else if ("871".equals(code)) {
            id = ImageIds.weather871;
        } else if ("110".equals(code) || "111".equals(code)) {
            id = ImageIds.weather110;
        } else if ("112".equals(code) || "113".equals(code) || "114".equals(code) || "118".equals(code) ||
                "122".equals(code) || "126".equals(code) || "127".equals(code) || "128".equals(code) || "129".equals(code) ||
                "119".equals(code) || "125".equals(code)) {
            id = ImageIds.weather112;
        } else if ("115".equals(code) || "116".equals(code) || "117".equals(code) || "181".equals(code)) {
            id = ImageIds.weather115;
        } else if ("881".equals(code)) {
            id = ImageIds.weather881;
        } else if ("200".equals(code) || "209".equals(code) || "231".equals(code)) {
            id = ImageIds.weather200;
        } else if ("201".equals(code) || "223".equals(code)) {
            id = ImageIds.weather201;
        } else if ("202".equals(code) || "203".equals(code) || "206".equals(code) || "207".equals(code) ||
                "220".equals(code) || "221".equals(code) || "240".equals(code) || "208".equals(code)) {
            id = ImageIds.weather202;
        } else if ("204".equals(code) || "205".equals(code) || "250".equals(code) || "260".equals(code) ||
                "270".equals(code)) {
            id = ImageIds.weather204;
        } else if ("572".equals(code)) {
            id = ImageIds.weather572;
        } else if ("872".equals(code)) {
            id = ImageIds.weather872;
        } else if ("210".equals(code) || "211".equals(code)) {
            id = ImageIds.weather210;
        } else if ("212".equals(code) || "213".equals(code) || "214".equals(code) || "218".equals(code) ||
                "222".equals(code) || "224".equals(code) || "225".equals(code) || "226".equals(code) || "227".equals(code) ||
                "219".equals(code)) {
            id = ImageIds.weather212;
        } else if ("215".equals(code) || "216".equals(code) || "217".equals(code) || "228".equals(code) ||
                "229".equals(code) || "230".equals(code) || "281".equals(code)) {
            id = ImageIds.weather215;
        } else if ("582".equals(code)) {
            id = ImageIds.weather582;
        } else if ("882".equals(code)) {
            id = ImageIds.weather882;
        } else if ("300".equals(code) || "304".equals(code) || "306".equals(code) || "328".equals(code) ||
                "329".equals(code) || "350".equals(code) || "308".equals(code)) {
            id = ImageIds.weather300;
        } else if ("301".equals(code)) {
            id = ImageIds.weather301;
        } else if ("302".equals(code)) {
            id = ImageIds.weather302;
        } else if ("303".equals(code) || "309".equals(code) || "322".equals(code)) {
            id = ImageIds.weather303;
        } else if ("573".equals(code)) {
            id = ImageIds.weather573;
        } else if ("873".equals(code)) {
            id = ImageIds.weather873;
        } else if ("311".equals(code) || "316".equals(code) || "320".equals(code) || "323".equals(code) ||
                "324".equals(code) || "325".equals(code)) {
            id = ImageIds.weather311;
        } else if ("313".equals(code) || "317".equals(code) || "321".equals(code)) {
            id = ImageIds.weather313;
        } else if ("314".equals(code) || "315".equals(code) || "326".equals(code) || "327".equals(code)) {
            id = ImageIds.weather314;
        } else if ("583".equals(code)) {
            id = ImageIds.weather583;
        } else if ("883".equals(code)) {
            id = ImageIds.weather883;
        } else if ("400".equals(code) || "405".equals(code) || "425".equals(code) || "426".equals(code) ||
                "427".equals(code) || "450".equals(code) || "340".equals(code) || "406".equals(code) || "407".equals(code)) {
            id = ImageIds.weather400;
        } else if ("401".equals(code)) {
            id = ImageIds.weather401;
        } else if ("402".equals(code)) {
            id = ImageIds.weather402;
        } else if ("403".equals(code) || "409".equals(code)) {
            id = ImageIds.weather403;
        } else if ("874".equals(code)) {
            id = ImageIds.weather874;
        } else if ("411".equals(code) || "420".equals(code) || "361".equals(code)) {
            id = ImageIds.weather411;
        } else if ("413".equals(code) || "421".equals(code) || "371".equals(code)) {
            id = ImageIds.weather413;
        } else if ("414".equals(code) || "422".equals(code) || "423".equals(code) || "424".equals(code)) {
            id = ImageIds.weather414;
        } else if ("884".equals(code)) {
            id = ImageIds.weather884;
        } else if ("550".equals(code)) {
            id = ImageIds.weather550;
        } else if ("552".equals(code)) {
            id = ImageIds.weather552;
        } else if ("553".equals(code)) {
            id = ImageIds.weather553;
        } else if ("558".equals(code)) {
            id = ImageIds.weather558;
        } else if ("562".equals(code)) {
            id = ImageIds.weather562;
        } else if ("563".equals(code)) {
            id = ImageIds.weather563;
        } else if ("568".equals(code)) {
            id = ImageIds.weather568;
        } else if ("850".equals(code)) {
            id = ImageIds.weather850;
        } else if ("851".equals(code)) {
            id = ImageIds.weather851;
        } else if ("852".equals(code)) {
            id = ImageIds.weather852;
        } else if ("853".equals(code)) {
            id = ImageIds.weather853;
        } else if ("854".equals(code)) {
            id = ImageIds.weather854;
        } else if ("855".equals(code)) {
            id = ImageIds.weather855;
        } else if ("861".equals(code)) {
            id = ImageIds.weather861;
        } else if ("862".equals(code)) {
            id = ImageIds.weather862;
        } else if ("863".equals(code)) {
            id = ImageIds.weather863;
        } else if ("864".equals(code)) {
            id = ImageIds.weather864;
        } else if ("865".equals(code)) {
            id = ImageIds.weather865;
        } else {
            // Fallback for every unlisted code. This is the same icon as the first group, so an
            // unknown code looks identical to that group.
            id = ImageIds.weather100;
        }

        return id;
    }

    /**
     * 過去の地点は現在の天気アイコンに反映し、これからの地点を最大5件表示します。
     */
    private void setPoints(JSONObject json){
        // A JSONException from any element aborts the rest of the list. Slots filled before the
        // error keep their new content.
        try {
            if (json.has("PointList")) {
                JSONArray pointListArray = json.getJSONArray("PointList");

                if (Logger.debugEnabled) Logger.debug(PinpointWeatherInformationActivity.class, "setPoint: pointListArray: " + pointListArray);

                // i visits every point, while j counts the hourly slots already filled. The two
                // advance separately because past points and points without DATE use no slot.
                for (int i = 0, j = 0; i < pointListArray.length(); i++) {
                    JSONObject point = pointListArray.getJSONObject(i);

                    if (Logger.debugEnabled) Logger.debug(PinpointWeatherInformationActivity.class, "setPoint: point: " + point);

                    // A point without DATE is skipped entirely. It neither updates the current
                    // icon nor takes a slot.
                    if (point.has("DATE")) {
                        String date = point.getString("DATE");

                        if (Logger.debugEnabled) Logger.debug(PinpointWeatherInformationActivity.class, "setPoint: date: " + date);

                        Calendar hourOfDaycalendar = Calendar.getInstance();
                        Calendar calendar = null;
                        try {
                            // DATE is parsed with a pattern whose Z expects a numeric zone offset
                            // such as +0900. If now is after the point, the point only updates the
                            // current icon and is skipped. Each past point overwrites the icon, so
                            // the last past point in array order wins. Example: points at 9:00,
                            // 12:00, 15:00 and 18:00 with now at 13:00. The 9:00 and 12:00 points
                            // set the icon, leaving 12:00's, and 15:00 and 18:00 fill slots 0 and
                            // 1.
                            if ((new Date()).compareTo((new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ"))
                                    .parse(date)) > 0 ) {
                                String weather = point.has("WEATHER") ? point.getString("WEATHER") : "";
                                currentWeatherIcon.setImageResource(weatherCodeToIcon(weather));

                                continue;
                            }

                            // Parses the date a second time. The calendar is a clone of one made
                            // from the current defaults, so the hour is read in the device's time
                            // zone.
                            Date d = (new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")).parse(date);
                            calendar = (Calendar) hourOfDaycalendar.clone();
                            calendar.setTime(d);

                        } catch (ParseException e) {
                            // After a parse failure calendar stays null, but the point still falls
                            // through and uses a slot.
                            e.printStackTrace();
                        }

                        // A null calendar gives an empty hour text, while the weather and
                        // temperature of that point are still shown.
                        String hourOfDay = calendar != null ? String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)) : "";
                        if (Logger.debugEnabled) Logger.debug(PinpointWeatherInformationActivity.class, "setPoint: hourOfDay: " + hourOfDay);

                        String weather = point.has("WEATHER") ? point.getString("WEATHER") : "";
                        String temp = point.has("TEMP") ? point.getString("TEMP") : "";

                        // j picks the slot. The default branch covers j == 0, the first upcoming
                        // point.
                        switch (j) {
                            case 1:
                                hourly2TimeView.setText(getString(StringIds2.hourFormat, hourOfDay));
                                hourly2IconView.setImageResource(weatherCodeToIcon(weather));
                                hourly2TempView.setText(getString(StringIds2.temperatureFormat, temp));
                                break;
                            case 2:
                                hourly3TimeView.setText(getString(StringIds2.hourFormat, hourOfDay));
                                hourly3IconView.setImageResource(weatherCodeToIcon(weather));
                                hourly3TempView.setText(getString(StringIds2.temperatureFormat, temp));
                                break;
                            case 3:
                                hourly4TimeView.setText(getString(StringIds2.hourFormat, hourOfDay));
                                hourly4IconView.setImageResource(weatherCodeToIcon(weather));
                                hourly4TempView.setText(getString(StringIds2.temperatureFormat, temp));
                                break;
                            case 4:
                                hourly5TimeView.setText(getString(StringIds2.hourFormat, hourOfDay));
                                hourly5IconView.setImageResource(weatherCodeToIcon(weather));
                                hourly5TempView.setText(getString(StringIds2.temperatureFormat, temp));
                                break;
                            default: // case 0:
                                hourly1TimeView.setText(getString(StringIds2.hourFormat, hourOfDay));
                                hourly1IconView.setImageResource(weatherCodeToIcon(weather));
                                hourly1TempView.setText(getString(StringIds2.temperatureFormat, temp));
                        }

                        // Stops after the fifth filled slot. With fewer upcoming points the
                        // remaining slots are left as they were.
                        if (5 == ++j) {
                            break;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 本日分から洗濯・花粉・黄砂・PM2.5の指数を表示し、翌日以降を最大3件表示します。
     */
    private void setWeekly(JSONObject json){
        // Same structure as setPoints. A JSONException stops the walk, and the slots already
        // filled remain.
        try {
            if (json.has("WeeklyList")) {
                JSONArray weeklyListArray = json.getJSONArray("WeeklyList");

                if (Logger.debugEnabled) Logger.debug(PinpointWeatherInformationActivity.class, "setWeekly: weeklyListArray: " + weeklyListArray);

                // j counts the daily slots filled, at most three. Today's entry and past entries
                // use no slot.
                for (int i = 0, j = 0; i < weeklyListArray.length(); i++) {
                    JSONObject weekly = weeklyListArray.getJSONObject(i);

                    if (Logger.debugEnabled) Logger.debug(PinpointWeatherInformationActivity.class, "setWeekly: weekly: " + weekly);

                    if (weekly.has("DATE")) {
                        String date = weekly.getString("DATE");

                        if (Logger.debugEnabled) Logger.debug(PinpointWeatherInformationActivity.class, "setWeekly: date: " + date);

                        String dayOfWeek = "";

                        try {
                            // Formats the entry's weekday as a short name with pattern "E" in the
                            // default locale. If parsing throws, control jumps to the catch with
                            // dayOfWeek still "".
                            dayOfWeek = (new SimpleDateFormat("E")).format((new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")).parse(date));
                            if (Logger.debugEnabled) Logger.debug(PinpointWeatherInformationActivity.class, "setWeekly: dayOfWeek: " + dayOfWeek);

                            // Today's entry is recognised by an equal weekday name, not by the
                            // full date. It feeds only the four indexes below and then continues,
                            // so it never occupies a daily slot.
                            if (dayOfWeek.equals((new SimpleDateFormat("E")).format(new Date()).toString())) {
                                String wash = weekly.has("WASH") ? weekly.getString("WASH") : "";
                                if (Logger.debugEnabled) Logger.debug(PinpointWeatherInformationActivity.class, "setWeekly: wash: " + wash);

                                // A missing or JSON-null index hides both its icon and its label.
                                // Otherwise both are made visible, so the result of the previous
                                // load never lingers.
                                if (TextUtils.isEmpty(wash) || wash.equals("null")) {
                                    washTextView.setVisibility(View.GONE);
                                    washIconView.setVisibility(View.GONE);
                                } else {
                                    // Laundry tiers: 80 and up gives the first label, 60–79 the
                                    // second, 40–59 the third, and below 40 the last. Example:
                                    // "65" fails 80 <= 65 and passes 60 <= 65, so the second label
                                    // is shown.
                                    String washString = 80 <= Integer.parseInt(wash) ? "よく乾く" :
                                            60 <= Integer.parseInt(wash) ? "乾く" :
                                                    40 <= Integer.parseInt(wash) ? "乾きにくい" : "部屋干し";
                                    washTextView.setText(washString);
                                    washTextView.setVisibility(View.VISIBLE);
                                    washIconView.setVisibility(View.VISIBLE);
                                }

                                String pollen = weekly.has("POLLEN") ? weekly.getString("POLLEN") : "";
                                if (Logger.debugEnabled) Logger.debug(PinpointWeatherInformationActivity.class, "setWeekly: pollen: " + pollen);

                                if (TextUtils.isEmpty(pollen) || pollen.equals("null")) {
                                    pollenTextView.setVisibility(View.GONE);
                                    pollenIconView.setVisibility(View.GONE);
                                } else {
                                    // Pollen tiers: 5 and up, then 4, then 3, and anything lower
                                    // (zero or negative included) gives the last label. Example:
                                    // "4" shows the second label.
                                    String pollenString = 5 <= Integer.parseInt(pollen) ? "とても多い" :
                                            4 <= Integer.parseInt(pollen) ? "多い" :
                                                    3 <= Integer.parseInt(pollen) ? "やや多い" : "少ない";
                                    pollenTextView.setText(pollenString);
                                    pollenTextView.setVisibility(View.VISIBLE);
                                    pollenIconView.setVisibility(View.VISIBLE);
                                }

                                String yellowsand = weekly.has("YELLOWSAND") ? weekly.getString("YELLOWSAND") : "";

                                if (TextUtils.isEmpty(yellowsand) || yellowsand.equals("null")) {
                                    yellowSandTextView.setVisibility(View.GONE);
                                    yellowSandIconView.setVisibility(View.GONE);
                                } else {
                                    if (Logger.debugEnabled) Logger.debug(PinpointWeatherInformationActivity.class, "setWeekly: yellowSand: " + yellowsand);

                                    // Yellow sand uses three tiers: 3 and up, 2, and anything
                                    // lower. Example: "2" shows the middle label.
                                    String yellowsandString = 3 <= Integer.parseInt(yellowsand) ? "とても多い" :
                                            2 <= Integer.parseInt(yellowsand) ? "少し多い" : "少ない";
                                    yellowSandTextView.setText(yellowsandString);
                                    yellowSandTextView.setVisibility(View.VISIBLE);
                                    yellowSandIconView.setVisibility(View.VISIBLE);
                                }

                                String pm25 = weekly.has("PM25") ? weekly.getString("PM25") : "";
                                if (Logger.debugEnabled) Logger.debug(PinpointWeatherInformationActivity.class, "setWeekly: pm25: " + pm25);

                                if (TextUtils.isEmpty(pm25) || pm25.equals("null")) {
                                    pm25TextView.setVisibility(View.GONE);
                                    pm25IconView.setVisibility(View.GONE);
                                } else {
                                    // PM2.5 uses the same three-tier scale and the same labels as
                                    // yellow sand.
                                    String pm25String = 3 <= Integer.parseInt(pm25) ? "とても多い" :
                                            2 <= Integer.parseInt(pm25) ? "少し多い" : "少ない";
                                    pm25TextView.setText(pm25String);
                                    pm25TextView.setVisibility(View.VISIBLE);
                                    pm25IconView.setVisibility(View.VISIBLE);
                                }

                                // Skips the slot logic for today's entry once its indexes are
                                // displayed.
                                continue;
                            }  else if ((new Date()).compareTo((new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ"))
                                    .parse(date)) > 0) {
                                // An entry whose time is already past, and whose weekday is not
                                // today's, is a past day and is skipped without using a slot.
                                continue;
                            }

                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        // A missing weather value is replaced by the noData text, and that text is
                        // passed to weatherCodeToIcon as is.
                        String weather = weekly.has("WEATHER") ? weekly.getString("WEATHER") : "";
                        if (Logger.debugEnabled) Logger.debug(PinpointWeatherInformationActivity.class, "setWeekly: weather: " + weather);

                        if (TextUtils.isEmpty(weather) || weather.equals("null")) {
                            weather = getString(StringIds2.noData);
                        }

                        // The maximum temperature falls back to the noData text, so the range
                        // format always gets two arguments.
                        String tempMax = weekly.has("TEMPMAX") ? weekly.getString("TEMPMAX") : "";
                        if (Logger.debugEnabled) Logger.debug(PinpointWeatherInformationActivity.class, "setWeekly: tempMax: " + tempMax);

                        if (TextUtils.isEmpty(tempMax) || tempMax.equals("null")) {
                            tempMax = getString(StringIds2.noData);
                        }

                        // The minimum temperature falls back the same way.
                        String tempMin = weekly.has("TEMPMIN") ? weekly.getString("TEMPMIN") : "";
                        if (Logger.debugEnabled) Logger.debug(PinpointWeatherInformationActivity.class, "setWeekly: tempMin: " + tempMin);

                        if (TextUtils.isEmpty(tempMin) || tempMin.equals("null")) {
                            tempMin = getString(StringIds2.noData);
                        }

                        // The precipitation probability also falls back to the noData text before
                        // formatting.
                        String pop = weekly.has("POP") ? weekly.getString("POP") : "";
                        if (Logger.debugEnabled) Logger.debug(PinpointWeatherInformationActivity.class, "setWeekly: pop: " + pop);

                        if (TextUtils.isEmpty(pop) || pop.equals("null")) {
                            pop = getString(StringIds2.noData);
                        }

                        // j selects the slot. The default branch covers j == 0, the first upcoming
                        // day.
                        switch (j) {
                            case 1:
                                weekly2DateView.setText(dayOfWeek);
                                weekly2IconView.setImageResource(weatherCodeToIcon(weather));
                                weekly2TempView.setText(getString(StringIds2.temperatureRangeFormat, tempMax, tempMin));
                                weekly2PopView.setText(getString(StringIds2.precipitationProbabilityFormat, pop));
                                break;
                            case 2:
                                weekly3DateView.setText(dayOfWeek);
                                weekly3IconView.setImageResource(weatherCodeToIcon(weather));
                                weekly3TempView.setText(getString(StringIds2.temperatureRangeFormat, tempMax, tempMin));
                                weekly3PopView.setText(getString(StringIds2.precipitationProbabilityFormat, pop));
                                break;
                            default: // case 0:
                                weekly1DateView.setText(dayOfWeek);
                                weekly1IconView.setImageResource(weatherCodeToIcon(weather));
                                weekly1TempView.setText(getString(StringIds2.temperatureRangeFormat, tempMax, tempMin));
                                weekly1PopView.setText(getString(StringIds2.precipitationProbabilityFormat, pop));
                        }

                        // Stops once three days are filled. With fewer future entries the
                        // remaining slots keep their layout content.
                        if (3 == ++j) {
                            break;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

        /**
         * Builds the screen, shows the values handed over by the caller at once, binds all view
         * fields, and then starts the request that fills the rest.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);
            setContentView(LayoutIds2.activityPinpointWeatherInformation);

            Toolbar toolbar = findViewById(ViewIds.toolbar);
            setSupportActionBar(toolbar);

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle("気象情報");
            }

            Intent intent = getIntent();

            // zip_code is the area code sent with the request, and "0000000" is used when it is
            // absent. The other extras default to "", which is then shown as the noData text.
            String areaCode = intent.hasExtra("zip_code") ? intent.getStringExtra("zip_code") : "0000000";
            String observatoryArea = intent.hasExtra("observatory_area") ? intent.getStringExtra("observatory_area") : "";
            String pointTemperature = intent.hasExtra("point_temperature") ? intent.getStringExtra("point_temperature") : "";
            String pointHumidity = intent.hasExtra("point_humidity") ? intent.getStringExtra("point_humidity") : "";

            areaView = (TextView)findViewById(ViewIds.area);
            // Shows the area from the intent right away so the header is not blank while the
            // request is pending. The reply replaces it later.
            areaView.setText(observatoryArea);

            dateView = (TextView)findViewById(ViewIds.date);
            // Today's date uses the pattern M月d日(E) with the default locale, and it is never
            // updated afterwards.
            dateView.setText((new SimpleDateFormat("M月d日(E)")).format(new Date()));

            temperatureView = (TextView) findViewById(ViewIds.temperature);
            // An empty value, or the text "null", shows the noData string. The same check is used
            // in loadObservatoryArea.
            if (TextUtils.isEmpty(pointTemperature) || "null".equals(pointTemperature)) {
                temperatureView.setText(getString(StringIds2.noData));
            } else {
                temperatureView.setText(pointTemperature);
            }

            humidityView = (TextView)findViewById(ViewIds.humidity);
            if (TextUtils.isEmpty(pointHumidity) || "null".equals(pointHumidity)) {
                humidityView.setText(getString(StringIds2.noData));
            } else {
                humidityView.setText(pointHumidity);
            }

            currentWeatherIcon = findViewById(ViewIds.currentWeatherIcon);

            washIconView = (TextView)findViewById(ViewIds.washIcon);
            washTextView = (TextView)findViewById(ViewIds.washText);
            pollenIconView = (TextView)findViewById(ViewIds.pollenIcon);
            pollenTextView = (TextView)findViewById(ViewIds.pollenText);

            yellowSandIconView = (TextView)findViewById(ViewIds.yellowSandIcon);
            yellowSandTextView = (TextView)findViewById(ViewIds.yellowSandText);
            pm25IconView = (TextView)findViewById(ViewIds.pm25Icon);
            pm25TextView = (TextView)findViewById(ViewIds.pm25Text);

            hourly1TimeView = (TextView)findViewById(ViewIds.hourly1Time);
            hourly2TimeView = (TextView)findViewById(ViewIds.hourly2Time);
            hourly3TimeView = (TextView)findViewById(ViewIds.hourly3Time);
            hourly4TimeView = (TextView)findViewById(ViewIds.hourly4Time);
            hourly5TimeView = (TextView)findViewById(ViewIds.hourly5Time);

            hourly1IconView = findViewById(ViewIds.hourly1Icon);
            hourly2IconView = findViewById(ViewIds.hourly2Icon);
            hourly3IconView = findViewById(ViewIds.hourly3Icon);
            hourly4IconView = findViewById(ViewIds.hourly4Icon);
            hourly5IconView = findViewById(ViewIds.hourly5Icon);

            hourly1TempView = (TextView)findViewById(ViewIds.hourly1Temp);
            hourly2TempView = (TextView)findViewById(ViewIds.hourly2Temp);
            hourly3TempView = (TextView)findViewById(ViewIds.hourly3Temp);
            hourly4TempView = (TextView)findViewById(ViewIds.hourly4Temp);
            hourly5TempView = (TextView)findViewById(ViewIds.hourly5Temp);

            weekly1DateView = (TextView)findViewById(ViewIds.weekly1Date);
            weekly2DateView = (TextView)findViewById(ViewIds.weekly2Date);
            weekly3DateView = (TextView)findViewById(ViewIds.weekly3Date);

            weekly1IconView = findViewById(ViewIds.weekly1Icon);
            weekly2IconView = findViewById(ViewIds.weekly2Icon);
            weekly3IconView = findViewById(ViewIds.weekly3Icon);

            weekly1TempView = (TextView)findViewById(ViewIds.weekly1Temp);
            weekly2TempView = (TextView)findViewById(ViewIds.weekly2Temp);
            weekly3TempView = (TextView)findViewById(ViewIds.weekly3Temp);

            weekly1PopView = (TextView)findViewById(ViewIds.weekly1Pop);
            weekly2PopView = (TextView)findViewById(ViewIds.weekly2Pop);
            weekly3PopView = (TextView)findViewById(ViewIds.weekly3Pop);

            creditView = (TextView)findViewById(ViewIds.credit);

            // Every field the callbacks touch is bound by this point. The progress dialog is shown
            // only when the call returns 0.
            int ret = loadWeather(areaCode);

            if (ret == 0) {
                showProgress(getString(StringIds2.loadingMessage));
            }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The toolbar's up arrow behaves like the back key. Every other item goes to the
        // superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                {
                    onBackPressed();
                }

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
