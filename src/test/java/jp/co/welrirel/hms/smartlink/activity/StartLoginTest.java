package jp.co.welrirel.hms.smartlink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.widget.CheckBox;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import android.widget.EditText;
import android.webkit.WebView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import jp.co.welrirel.android.cocoroapp.cocoromembers.cocoroid.CocoroIDLoginActivity;
import jp.co.welrirel.hms.smartlink.AppModel;
import jp.co.welrirel.hms.smartlink.PrefStore;
import jp.co.welrirel.hms.smartlink.R;
import launcher.Host;
import launcher.HostAccountManager;
import smartlink.appliance.AccountDatabaseHelper;
import smartlink.appliance.ApplianceInfo;
import smartlink.appliance.ScreenNavigator;
import standin.CloudServer;

/** The app's start, the member login, the nickname, account, help and app information. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostAccountManager.class, ShadowManagedDialogs.class})
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartLoginTest {
    // Each test or helper assigns a new host before calling startApp, which reads this field.
    private Host host;

    // Checks only that the first screen is the splash with the app's name shown. The following
    // screens are awaited by the caller.
    private void startApp() throws Exception {
        host.launchApp();
        assertEquals("SplashActivity", host.top().getClass().getSimpleName());
        assertTrue(host.texts().contains("SmartLink"));
    }

    /** The start checks the terms and the spec list and opens the terms in first-use mode. */
    @Test
    public void startOpensTheTermsForFirstUse() throws Exception {
        // With a fresh host the start stops at the terms screen, which must stay open, not
        // finishing, while it waits for the user.
        host = StartTestBed.fresh("M1001");
        startApp();
        UserPolicyActivity policy = host.waitFor(UserPolicyActivity.class, 15000);

        // Log entries are a method and a path, so each check names exactly one request.
        assertTrue(host.cloudRequests().contains("GET terms/version.xml"));
        assertTrue(host.cloudRequests().contains("GET app/static/air/property/spec_versions.csv"));
        assertTrue(host.permissionsAsked.contains(Manifest.permission.POST_NOTIFICATIONS));
        // The agree box starts unticked.
        assertFalse(((CheckBox) host.viewWithText("I agree to the terms of use")).isChecked());
        assertNotNull(host.viewWithText("Agree and log in"));
        assertFalse(policy.isFinishing());
    }

    /** A terms check that fails shows the retry dialog; retrying goes on to the terms. */
    @Test
    public void failedTermsCheckOffersRetry() throws Exception {
        host = StartTestBed.fresh("M1002");
        String terms = host.cloud.termsVersion;
        // An unparsable terms version makes the check fail. The original is saved first and put
        // back in finally, before Retry is tapped, so the second check succeeds.
        host.cloud.termsVersion = "<broken";
        try {
            startApp();
            // Polls until a Retry button exists, because the failure is shown as a dialog over the
            // splash rather than as a new screen.
            host.runUntil(() -> host.viewWithText("Retry") != null, 10000);
            assertTrue(host.texts().contains("Could not check the terms of use. Check the connection and retry."));
            assertEquals("SplashActivity", host.top().getClass().getSimpleName());
        } finally {
            host.cloud.termsVersion = terms;
        }
        // Retry repeats the check with the restored version, which now passes.
        host.tap("Retry");
        host.waitFor(UserPolicyActivity.class, 15000);
    }

    /** A known account whose terms changed must agree again, then logs in as before. */
    @Test
    public void changedTermsAreAgreedAgain() throws Exception {
        host = StartTestBed.returning("M1003", "Kitchen phone", "1.0");
        String terms = host.cloud.termsVersion;
        // The cloud's version differs from the stored 1.0, which marks the terms as changed for
        // this returning account.
        host.cloud.termsVersion = "2.0";
        try {
            startApp();
            host.waitFor(UserPolicyActivity.class, 15000);
            assertEquals("The terms of use have changed. Read them and agree to continue.", ShadowToast.getTextOfLatestToast());
            // The box must be ticked before the login button is tapped.
            host.tap("I agree to the terms of use");
            host.tap("Agree and log in");
            host.waitFor(ApplianceListActivity.class, 15000);
            // Agreeing stores the new version, and getVermsVersion reads it back from the
            // preferences.
            assertEquals("2.0", PrefStore.getVermsVersion(host.app));
        } finally {
            host.cloud.termsVersion = terms;
        }
    }

    /** Agree, log in with the member ID, name the phone, see the list. */
    @Test
    public void firstUseLogsInWithTheMemberIdAndRegistersTheNickname() throws Exception {
        host = StartTestBed.fresh("M1004");
        startApp();
        host.waitFor(UserPolicyActivity.class, 15000);
        host.tap("I agree to the terms of use");
        host.tap("Agree and log in");
        host.waitFor(CocoroIDLoginActivity.class, 10000);
        host.tap("Log in with member ID");

        NicknameActivity nickname = host.waitFor(NicknameActivity.class, 20000);
        assertTrue(host.texts().contains("Register nickname"));
        ((EditText) nickname.findViewById(R.id.field_nickname_input)).setText("Living room phone");
        host.tap("Register");
        host.waitFor(ApplianceListActivity.class, 15000);

        // the sign-in service went through both sign-ins, the cloud knows the member's account
        assertEquals(2, count(host.signInRequests(), "POST v1/devices/dmf/token"));
        CloudServer.Account account = StartTestBed.accountOf(host, "M1004");
        assertNotNull(account);
        assertEquals("Living room phone", account.nickname);
        assertEquals("m1004@example.com", account.mailAddr);
        // the phone keeps the account, encrypted in its database
        AppModel app = (AppModel) host.app;
        // loadCurrentAccountInfo returns the decoded values: the address field holds the terminal
        // app id and the note holds the nickname.
        ApplianceInfo stored = app.loadCurrentAccountInfo();
        assertEquals(account.terminalAppId, stored.getAddress());
        assertEquals("Living room phone", stored.getNote());
        // The database helper returns the row as stored, so its address must differ from the plain
        // terminal id.
        ApplianceInfo raw = (ApplianceInfo) new AccountDatabaseHelper(app).getAccountInfoList(null).get(0);
        assertNotEquals(account.terminalAppId, raw.getAddress());
        // The agreed terms version 1.0 is also saved at first use.
        assertEquals("1.0", PrefStore.getVermsVersion(app));
    }

    /** A returning user goes from the start to the list without logging in again. */
    @Test
    public void returningUserIsLoggedInWithTheStoredAccount() throws Exception {
        host = StartTestBed.returning("M1005", "Bedroom phone", "1.0");
        startApp();
        host.waitFor(ApplianceListActivity.class, 20000);

        // No login GET goes to the sign-in service, yet the cloud login and user info calls are
        // still made for the stored account.
        assertEquals(0, count(host.signInRequests(), "GET v1/devices/dmf/login"));
        assertTrue(host.cloudRequests().contains("POST hems/pfApi/ta/setting/login"));
        assertTrue(host.cloudRequests().contains("GET hems/pfApi/ta/setting/userInfo"));
        assertEquals("Bedroom phone", ((AppModel) host.app).getNickname());
    }

    /** The nickname is changed on the server and in the phone's database. */
    @Test
    public void nicknameChangeIsSavedOnTheServerAndInTheDatabase() throws Exception {
        host = StartTestBed.returning("M1006", "Old name", "1.0");
        startApp();
        ApplianceListActivity list = host.waitFor(ApplianceListActivity.class, 20000);

        // step advances the host once so the screen start requested here is processed before the
        // wait.
        ScreenNavigator.getInstance().openNickname(list, false);
        host.step();
        NicknameActivity nickname = host.waitFor(NicknameActivity.class, 5000);
        assertTrue(host.texts().contains("Change nickname"));
        EditText input = nickname.findViewById(R.id.field_nickname_input);
        // The field starts with the returning account's stored nickname.
        assertEquals("Old name", input.getText().toString());
        input.setText("New name");
        host.tap("Change");
        host.waitFor(ApplianceListActivity.class, 15000);

        // Checked in two places: the cloud account and the phone's decoded account record.
        assertEquals("New name", StartTestBed.accountOf(host, "M1006").nickname);
        assertEquals("New name", ((AppModel) host.app).loadCurrentAccountInfo().getNote());
    }

    /** Account settings show the stored member ID. */
    @Test
    public void accountSettingsShowTheStoredMemberId() throws Exception {
        AccountActivity account = openFromDrawer("M1007", "Account settings", AccountActivity.class);
        assertEquals("m1007@example.com",
                ((EditText) account.findViewById(R.id.login_id_edit)).getText().toString());
        assertTrue(host.texts().contains("Log in automatically"));
    }

    /** Account settings log the stored account in again and go on to the list. */
    @Test
    public void accountSettingsLogInAgainAndGoOnToTheList() throws Exception {
        AccountActivity account = openFromDrawer("M1010", "Account settings", AccountActivity.class);
        // Login posts are counted before and after, so the check sees exactly one new login
        // whatever the start itself sent.
        int logins = count(host.cloudRequests(), "POST hems/pfApi/ta/setting/login");
        ((EditText) account.findViewById(R.id.password_edit)).setText("secret123");
        host.tap("Log in");
        host.waitFor(ApplianceListActivity.class, 15000);

        assertTrue(account.isFinishing());
        assertEquals(logins + 1, count(host.cloudRequests(), "POST hems/pfApi/ta/setting/login"));
        // The nickname is the one StartTestBed stored for this member, "Phone M1010".
        assertEquals("Phone M1010", ((AppModel) host.app).getNickname());
    }

    /** A login the cloud refuses shows its message, and Cancel works again afterwards. */
    @Test
    public void accountSettingsShowARefusedLoginAndCancelStillWorks() throws Exception {
        AccountActivity account = openFromDrawer("M1011", "Account settings", AccountActivity.class);
        StartTestBed.accountOf(host, "M1011").userId = null;    // the cloud no longer links a member
        ((EditText) account.findViewById(R.id.password_edit)).setText("secret123");
        host.tap("Log in");
        // runUntil returns whether the condition came true in time. The error text is looked up
        // from the app's resources so it matches the app's own string.
        assertTrue(host.runUntil(() -> host.viewWithText(host.app.getString(R.string.error_login_failed)) != null, 10000));

        // OK closes the error and the screen must still be open, and Cancel then finishes it.
        host.tap("OK");
        assertFalse(account.isFinishing());
        host.tap("Cancel");
        assertTrue(account.isFinishing());
    }

    /** The expired-login screen shows the stored ID, asks for the password, and logs in. */
    @Test
    public void expiredLoginScreenLogsInAgainAndGoesOnToTheList() throws Exception {
        LoginActivity login = openExpiredLogin("M1012");
        assertEquals("m1012@example.com", ((EditText) login.findViewById(R.id.login_id_edit)).getText().toString());
        // With no password entered, tapping Log in brings up a request for one instead of logging
        // in.
        host.tap("Log in automatically");
        host.tap("Log in");
        assertTrue(host.texts().contains("Enter the Password."));
        host.tap("OK");

        ((EditText) login.findViewById(R.id.password_edit)).setText("secret123");
        host.tap("Log in");
        host.waitFor(ApplianceListActivity.class, 15000);
        assertTrue(login.isFinishing());
    }

    /** A login the cloud refuses shows its message and leaves the screen usable. */
    @Test
    public void expiredLoginScreenShowsARefusedLogin() throws Exception {
        LoginActivity login = openExpiredLogin("M1013");
        StartTestBed.accountOf(host, "M1013").userId = null;
        ((EditText) login.findViewById(R.id.password_edit)).setText("secret123");
        host.tap("Log in automatically");
        host.tap("Log in");
        assertTrue(host.runUntil(() -> host.viewWithText(host.app.getString(R.string.error_login_failed)) != null, 10000));
        host.tap("OK");
        assertFalse(login.isFinishing());
        assertFalse(login.isDismissing());
    }

    /** The login screen as the add-appliance screen opens it once the login has expired. */
    private LoginActivity openExpiredLogin(String memberNo) throws Exception {
        host = StartTestBed.returning(memberNo, "Phone " + memberNo, "1.0");
        startApp();
        ApplianceListActivity list = host.waitFor(ApplianceListActivity.class, 20000);
        ScreenNavigator.getInstance().openLogin(list, 1, null);
        host.step();
        return host.waitFor(LoginActivity.class, 5000);
    }

    /** Help shows the bundled help pages. */
    @Test
    public void helpShowsTheHelpPages() throws Exception {
        HelpActivity help = openFromDrawer("M1008", "Help", HelpActivity.class);
        assertTrue(host.texts().contains("Help"));
        WebView page = help.findViewById(R.id.help_web_view);
        // The help list is loaded from the bundled assets. Two detail pages are opened directly to
        // show they are packaged too.
        assertEquals("file:///android_asset/help_list.html", shadowOf(page).getLastLoadedUrl());
        assertNotNull(help.getAssets().open("help_list.html"));
        assertNotNull(help.getAssets().open("help_aircon.html"));
        assertNotNull(help.getAssets().open("help_airclean.html"));
    }

    /** App information shows the version and the open source licences. */
    @Test
    public void appInformationShowsTheVersionAndLicences() throws Exception {
        ApplicationInformationActivity info = openFromDrawer("M1009", "App information",
                ApplicationInformationActivity.class);
        assertTrue(host.texts().contains("App information"));
        assertTrue(host.texts().contains("1.0"));
        WebView page = info.findViewById(R.id.open_source_web_view);
        assertEquals("file:///android_asset/opensource.html", shadowOf(page).getLastLoadedUrl());
        // No toast was shown while the screen opened.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** A returning user's screen opened from the list's menu drawer, as the user's swipe and tap do. */
    private <T extends Activity> T openFromDrawer(String memberNo, String entry, Class<T> screen) throws Exception {
        host = StartTestBed.returning(memberNo, "Phone " + memberNo, "1.0");
        startApp();
        ApplianceListActivity list = host.waitFor(ApplianceListActivity.class, 20000);
        DrawerLayout drawer = list.findViewById(R.id.drawer_root);
        // The drawer is opened without animation and then polled until it reports open, so the
        // entry can be tapped.
        drawer.openDrawer(GravityCompat.START, false);
        host.runUntil(() -> drawer.isDrawerOpen(GravityCompat.START), 3000);
        host.tap(entry);
        return host.waitFor(screen, 5000);
    }

    // Counts exact matches over a copy of the log, so entries added meanwhile cannot disturb the
    // loop.
    private static int count(java.util.List<String> log, String entry) {
        int n = 0;
        for (String line : new ArrayList<>(log)) if (line.equals(entry)) n++;
        return n;
    }
}
