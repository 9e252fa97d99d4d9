/*
 * Runs the cloud login flow against a local CloudServer: fetch a terminal app id with the app
 * secret, log in with a temporary token under that id, then post the user through SmartLinkClient.
 * Each call reports through a Reply that the test blocks on, and the server's records are checked
 * after each step. The session set at login reaches the later call through the process-wide cookie
 * handler installed in setUp.
 */
package app.sytalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.welrirel.hms.smartlink.CloudTestBed;
import jp.co.welrirel.hms.smartlink.SmartLinkClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.CloudServer;

/**
 * The cloud API client and the appliance service client against the stand-in server, reached
 * through the app's own test setting (&lt;external storage&gt;/test.txt).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ServiceClientTest {
    private static final String APP_SECRET = "secret-1";

    private CloudServer server;

    /** Collects one callback. */
    private static class Reply implements SmartLinkClient.ApiCallback {
        /**
         * Both callbacks count down the same latch, so await returns after whichever arrives
         * first. The fields of the other path keep their defaults; for example, code stays null on
         * success.
         */
        final CountDownLatch done = new CountDownLatch(1);
        String path;
        int status;
        String code;
        JSONObject json;

        @Override
        public void onComplete(String path, JSONObject json) {
            this.path = path;
            this.json = json;
            done.countDown();
        }

        @Override
        public void onError3(String path, int status, String code) {
            this.path = path;
            this.status = status;
            this.code = code;
            done.countDown();
        }

        Reply await() throws InterruptedException {
            // Fails the test if no callback arrives within 20 seconds, instead of hanging.
            assertTrue("no reply", done.await(20, TimeUnit.SECONDS));
            return this;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new CloudServer();
        server.start();
        server.addAppSecret(APP_SECRET);
        server.addMember("M-0001", "temp-token-1", "user@example.invalid", "1000001");

        // The app's own switch: the test file names the server and the app secret; every client
        // takes its address from it, as AppModel does at start, and the session lives in a cookie.
        CloudTestBed.pointAppAt(server.baseUrl(), APP_SECRET);
        // A null store makes CookieManager use its in-memory store, and ACCEPT_ALL keeps every
        // cookie the server sets.
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void loginThenPostUser() throws Exception {
        TagValue secret = new TagValue(APP_SECRET);
        SettingApi settings = new SettingApi();

        Reply id = new Reply();
        settings.fetchTerminalAppId(secret, id);
        // The id from this first call keys both the login and the later user post.
        String terminalAppId = SettingApi.parseTerminalAppId(id.await().json);

        Reply login = new Reply();
        settings.loginWithTempToken(secret, "temp-token-1", terminalAppId, login);
        assertEquals("setting/login/", login.await().path);
        // code is set only by onError3, so null shows that the login succeeded.
        assertEquals(null, login.code);
        assertEquals("M-0001", server.account(terminalAppId).userId);

        Reply user = new Reply();
        new SmartLinkClient().postUser(terminalAppId, user);
        user.await();
        assertEquals("users", user.path);
        assertEquals("M-0001", user.json.getString("user_id"));
        assertNotNull(server.smartLink.users.get(terminalAppId));
    }
}
