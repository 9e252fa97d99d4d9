/*
 * Checks the survey screen against a survey seeded on the notice server. open() builds
 * EnqueteWebViewActivity with a type and title, and the test plays the page's side by calling the
 * enqueteNative bridge by reflection. A confirm request makes the screen show CONFIRM_DIALOG and
 * report the pressed button back through a javascript: callback URL. An answer sent through
 * sendEnqueteToNative is stored by the server and thanked in COMPLETE_DIALOG. Sending the same
 * answer from a second screen gets the service's refusal in ERROR_DIALOG.
 */
package jp.co.welrirel.hms.smartlink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.welrirel.hms.smartlink.enquete.EnqueteWebViewActivity;

/**
 * The survey page of the service in the survey screen; the page's answer goes to
 * the service through the screen's script bridge and the result is shown, including the service's
 * "already answered".
 */
@RunWith(RobolectricTestRunner.class)
public class EnqueteTest {
    @Rule
    public final NoticeTestBed notices = new NoticeTestBed();

    @Before
    public void setUp() throws Exception {
        synchronized (notices.server) {
            // Seeded under the same type that the screen's parameters and the answer name.
            notices.server.notices.addSurvey("sleep_feedback", "How did you sleep?",
                    "Was the room comfortable?", "Yes", "No");
        }
    }

    private EnqueteWebViewActivity open() {
        HashMap<String, String> params = new HashMap<>();
        params.put("enquete_type", "sleep_feedback");
        params.put("enquete_title", "Sleep survey");
        // The intent carries the bed's appliance id and the survey's type and title.
        Intent intent = EnqueteWebViewActivity.createIntent(
                new Intent(notices.app, EnqueteWebViewActivity.class), notices.applianceId, params);
        return Robolectric.buildActivity(EnqueteWebViewActivity.class, intent).setup().get();
    }

    /** Calls the screen's script bridge the way the page's script does. */
    private static void page(WebView webView, String method, String json) throws Exception {
        // The object the screen registered as enqueteNative; the named method is looked up with
        // one String parameter, as the page calls it.
        Object bridge = shadowOf(webView).getJavascriptInterface("enqueteNative");
        Method m = bridge.getClass().getMethod(method, String.class);
        // Made accessible, so the call also works when the bridge's class is not public.
        m.setAccessible(true);
        m.invoke(bridge, json);
    }

    private static AlertDialog dialog(EnqueteWebViewActivity activity, String tag) {
        // Null until a fragment with the tag has been added, which lets the waits below poll for
        // it.
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return f == null ? null : (AlertDialog) f.getDialog();
    }

    private static String message(EnqueteWebViewActivity activity, String tag) {
        // Expects the tagged dialog to exist and to show a standard message view.
        return ((TextView) dialog(activity, tag).findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void answersOnceAndIsToldWhenAlreadyAnswered() throws Exception {
        EnqueteWebViewActivity activity = open();
        WebView webView = ApplianceTestBed.findWebView(activity.getWindow().getDecorView());
        // The screen loads the survey by its type under the server's base URL, in the ja path.
        String url = notices.server.baseUrl() + "enquete/v1/sleep_feedback/ja/index.html";
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        // The page is fetched from the server to check that it defines setParam and calls the
        // bridge's sendEnqueteToNative.
        try (InputStream in = new URL(url).openStream()) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html.contains("function setParam(json)"));
            assertTrue(html.contains("enqueteNative.sendEnqueteToNative"));
        }

        // the page asks to confirm, the screen answers the page's callback
        page(webView, "showConfirmDialog", new JSONObject().put("callback", "onConfirm").put("title", "Sleep survey")
                .put("message", "Send this answer?").put("positive", "Send").put("negative", "Cancel").toString());
        ApplianceTestBed.waitFor("the confirmation", () -> dialog(activity, "CONFIRM_DIALOG") != null, 5000);
        dialog(activity, "CONFIRM_DIALOG").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pressing positive makes the screen load a javascript: URL that calls the page's named
        // callback with 'positive'.
        ApplianceTestBed.waitFor("the page's callback",
                () -> "javascript:onConfirm('positive');".equals(shadowOf(webView).getLastLoadedUrl()), 5000);

        // the answer
        JSONObject answer = new JSONObject().put("send_type", "answer")
                .put("param", new JSONObject().put("enquete_type", "sleep_feedback").put("send_type", "answer").put("choice", "Yes"));
        // The answer repeats the survey type and send type inside param, next to the choice.
        page(webView, "sendEnqueteToNative", answer.toString());
        ApplianceTestBed.waitFor("the thanks", () -> dialog(activity, "COMPLETE_DIALOG") != null, 10000);
        assertEquals("Thank you for your answer.", message(activity, "COMPLETE_DIALOG"));
        synchronized (notices.server) {
            // Exactly one answer is stored after the first send.
            assertEquals(1, notices.server.notices.answers.size());
        }

        // answering again is refused by the service
        EnqueteWebViewActivity again = open();
        WebView webView2 = ApplianceTestBed.findWebView(again.getWindow().getDecorView());
        page(webView2, "sendEnqueteToNative", answer.toString());
        ApplianceTestBed.waitFor("the refusal", () -> dialog(again, "ERROR_DIALOG") != null, 10000);
        // The service's refusal text is what ERROR_DIALOG shows.
        assertEquals("You have already answered this survey.", message(again, "ERROR_DIALOG"));
    }
}
