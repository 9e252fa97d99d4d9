/*
 * Drives the app under Robolectric the way a phone's system would, so tests can walk through its
 * screens. start reuses or creates the JVM-wide cloud and sign-in servers, writes the app's test
 * file and only then takes the Robolectric application. launchApp pushes the first activity onto
 * stack. Each step (called directly or from runUntil, waitFor and tap) idles the main looper,
 * grants pending permission requests, launches the activities the app started, and closes finished
 * ones, routing their results through requests. Intents that no activity of the app takes go to
 * browse. texts, viewWithText and tap read and act on the visible view trees of the top screen and
 * its showing dialogs.
 */
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import jp.co.welrirel.hms.smartlink.CloudTestBed;
import standin.CloudServer;
import standin.SignInService;

/**
 * The host's part of running the app under Robolectric: the stand-in cloud and sign-in service
 * (one pair per JVM), the app's test file pointing the app at them, and what Android does between
 * the app's screens: starting the activities the app asks for, delivering new intents to running
 * ones, closing finished ones (handing their results to the screens that asked for them),
 * answering permission requests, and a browser that follows the sign-in pages back to the app.
 * It also prints what a screen shows and saves a picture of it.
 */
public class Host {
    /**
     * Registered with the cloud once in start and written into the app's test file, so the app and
     * the cloud agree on it.
     */
    public static final String APP_SECRET = "standin-app-secret";
    /**
     * Shared by every Host in the JVM: the first start call creates these and they keep running,
     * so later tests reuse the same servers and request logs.
     */
    private static CloudServer sharedCloud;
    private static SignInService sharedSignIn;

    public final CloudServer cloud;
    public final SignInService signIn;
    public Application app;
    /**
     * Running activities, bottom to top; the last one is the top screen used by top, texts and
     * tap. Only launch adds entries, and only launch and closeFinished remove them.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Permission requests already granted, so answerPermissionRequests does not answer the same
     * last request again on every step.
     */
    private final List<ShadowActivity.PermissionsRequest> answered = new ArrayList<>();
    /** Screens started for a result: the screen that asked and its request. */
    private final Map<Activity, Pair<Activity, Intent>> requests = new HashMap<>();
    /** Permissions the app asked the user for. */
    public final List<String> permissionsAsked = new ArrayList<>();
    /** Pages the browser showed (addresses it did not hand back to the app). */
    public final List<String> browserPages = new ArrayList<>();

    /**
     * Sizes of the shared request logs when this host was made, so cloudRequests and
     * signInRequests leave out requests from earlier tests.
     */
    private final int cloudLogStart;
    private final int signInLogStart;

    private Host(CloudServer cloud, SignInService signIn) {
        this.cloud = cloud;
        this.signIn = signIn;
        this.cloudLogStart = cloud.requestLog.size();
        this.signInLogStart = signIn.requestLog.size();
    }

    /** The requests the cloud served since this host started ("METHOD path"). */
    public List<String> cloudRequests() {
        // subList is a live view of the shared log, so it is copied under the log's lock and the
        // caller gets a list that later requests do not change.
        synchronized (cloud.requestLog) {
            return new ArrayList<>(cloud.requestLog.subList(cloudLogStart, cloud.requestLog.size()));
        }
    }

    /** The requests the sign-in service served since this host started. */
    public List<String> signInRequests() {
        synchronized (signIn.requestLog) {
            return new ArrayList<>(signIn.requestLog.subList(signInLogStart, signIn.requestLog.size()));
        }
    }

    /**
     * Starts (once per JVM) the stand-in cloud and sign-in service, writes the app's test file
     * (cloud address, app secret, sign-in address) and then lets Robolectric create the app,
     * which reads that file. The test class must load the application lazily.
     */
    public static synchronized Host start(SignInService.Member member) throws Exception {
        // Only the first call starts the servers and registers the secret. Later calls reuse them
        // and only change the member the sign-in service answers with.
        if (sharedCloud == null) {
            CloudServer cloud = new CloudServer();
            cloud.start();
            cloud.addAppSecret(APP_SECRET);
            SignInService signIn = new SignInService(cloud, member);
            signIn.start();
            sharedCloud = cloud;
            sharedSignIn = signIn;
        }
        // Set on every call, so each test picks its member even though the service is shared.
        sharedSignIn.member = member;
        Host host = new Host(sharedCloud, sharedSignIn);
        // This must run before the application is fetched, because creating the app reads this
        // file; hence the test class has to load the application lazily.
        CloudTestBed.writeTestFile(host.cloud.baseUrl(), APP_SECRET, host.signIn.baseUrl());
        host.app = RuntimeEnvironment.getApplication();
        // no browser here offers Custom Tabs: binding to one fails, as on a phone without it
        shadowOf(host.app).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
        return host;
    }

    /** Starts the app from its launcher entry, as tapping its icon does. */
    public Activity launchApp() {
        // When the package manager gives no launch intent, the code resolves MAIN/LAUNCHER inside
        // the package and makes the found activity the component.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            intent.setClassName(app, info.activityInfo.name);
        }
        launch(intent);
        return top();
    }

    public Activity top() {
        // Null when no screen is running.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Runs the app until the condition holds (checked between rounds); false on timeout. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMs) throws Exception {
        // The deadline is wall-clock time. Each round moves Robolectric's clock 50 ms and then
        // sleeps 20 ms of real time, giving the server threads time to answer. The condition is
        // checked only after a step, so even a condition true at the start costs one round.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Runs the app until the top screen is of the given class. */
    public <T extends Activity> T waitFor(Class<T> type, long timeoutMs) throws Exception {
        // The boolean from runUntil is ignored, because the check below fails with a message
        // naming the screen that is actually on top.
        runUntil(() -> type.isInstance(top()), timeoutMs);
        if (!type.isInstance(top())) {
            throw new AssertionError("expected " + type.getSimpleName() + " but the screen is "
                    + (top() == null ? "none" : top().getClass().getSimpleName()));
        }
        return type.cast(top());
    }

    /** One round: main-thread work (clock moved on a little), new screens, closed screens. */
    public void step() throws Exception {
        // Moving the clock 50 ms lets delayed work posted to the main looper (timers, animations)
        // come due; a plain idle would run only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        answerPermissionRequests();
        ShadowActivity.IntentForResult next;
        // Each start is taken from the for-result queue and also from the plain queue, so that
        // queue does not pile up. launch records a request only when the code is 0 or more.
        while ((next = shadowOf(app).getNextStartedActivityForResult()) != null) {
            shadowOf(app).getNextStartedActivity();
            launch(next.intent, next.requestCode);
            // Runs what the new screen posted during setup before the next start is taken, so
            // screens start in the order the app asked for them.
            shadowOf(Looper.getMainLooper()).idle();
        }
        closeFinished();
    }

    /** What Android does with an intent the app starts. */
    public void launch(Intent intent) {
        // -1 marks a start that no screen waits on, so no result is routed back.
        launch(intent, -1);
    }

    private void launch(Intent intent, int requestCode) {
        // Kept exactly as the app sent it, before a component is filled in below, because the
        // asking screen's shadow gets this intent back in receiveResult when the result is
        // delivered.
        Intent request = intent;
        ActivityInfo target = resolve(intent);
        // An intent that no activity of this app handles goes to browse.
        if (target == null) {
            browse(intent);
            return;
        }
        // Searches from the top down for a live instance of the target class to reuse. For a stack
        // A,B,C, a CLEAR_TOP start of A finishes and closes C and then B, and A gets the intent
        // and restarts. A SINGLE_TOP start of C only pauses C, delivers the intent and resumes it.
        // A SINGLE_TOP start of B falls through to a new instance.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> running = stack.get(i);
            Activity activity = running.get();
            if (!activity.getClass().getName().equals(target.name) || activity.isFinishing()) continue;
            boolean top = i == stack.size() - 1;
            boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                    || target.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
            // The singleTask launch mode is handled like CLEAR_TOP: the existing instance is
            // reused and everything above it is cleared.
            boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                    || target.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK;
            if ((top && singleTop) || clearTop) {
                while (stack.size() - 1 > i) {
                    ActivityController<? extends Activity> above = stack.remove(stack.size() - 1);
                    above.get().finish();
                    close(above);
                }
                // A reused top screen was never stopped, so it only pauses around the new intent.
                // A screen further down was stopped, so it needs restart before resume.
                if (top) {
                    running.pause();
                    running.newIntent(intent);
                    running.resume();
                } else {
                    running.newIntent(intent);
                    running.restart().resume();
                }
                return;
            }
        }
        // Without reuse, a new instance goes on top. The screen below is paused first and stopped
        // only after the new one is set up, as Android orders it; a finishing screen is left for
        // closeFinished to tear down.
        ActivityController<? extends Activity> previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (previous != null && !previous.get().isFinishing()) {
            previous.pause();
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(target.name);
            // An implicit intent gets the resolved class as its component, so the new activity
            // sees the explicit intent it would have been started with.
            if (intent.getComponent() == null) {
                intent = new Intent(intent).setClassName(app, target.name);
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            stack.add(controller);
            // Remembered only when a request code was given and a screen lies below; closeFinished
            // looks this entry up by the new activity to return its result.
            if (requestCode >= 0 && previous != null) {
                requests.put(controller.get(), Pair.create(previous.get(), request));
            }
            // setup takes the new activity through create, start, post-create, resume and visible.
            controller.setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (previous != null && !previous.get().isFinishing()) {
            previous.stop();
        }
    }

    /**
     * Returns null for an explicit component the manifest lacks, and for an implicit intent that
     * resolves to nothing or to another package; launch hands both cases to browse.
     */
    private ActivityInfo resolve(Intent intent) {
        if (intent.getComponent() != null) {
            try {
                return app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        return info == null || !app.getPackageName().equals(info.activityInfo.packageName) ? null : info.activityInfo;
    }

    /**
     * The browser: opens the page; a sign-in page answers with a redirect to the app's callback
     * address, which the browser hands back to the app.
     */
    private void browse(Intent intent) {
        Uri uri = intent.getData();
        // Only web addresses are opened; intents with other schemes or no data are dropped without
        // a trace.
        if (uri == null || !("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))) {
            return;
        }
        // Only the local servers are really fetched; any other host is just recorded.
        if (!"127.0.0.1".equals(uri.getHost())) {
            // pages on the internet are not opened here; the browser only shows their address
            browserPages.add(uri.toString());
            return;
        }
        String location = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            // Redirects are read instead of followed, because a sign-in page ends by redirecting
            // to the app's callback address, which is not an http address.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            int status = connection.getResponseCode();
            // Any 3xx status counts, for example 302 or 303; a 200 leaves location null.
            if (status / 100 == 3) {
                location = connection.getHeaderField("Location");
            }
            connection.disconnect();
        } catch (Exception e) {
            // an address no one answers: the browser shows its error page
        }
        // A redirect to a non-http address is the app's callback, so it is started as a browsable
        // VIEW intent, as a browser would. No redirect, a redirect to another web page, or a
        // failed request all leave the page recorded in browserPages.
        if (location != null && !location.startsWith("http")) {
            launch(new Intent(Intent.ACTION_VIEW, Uri.parse(location))
                    .addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else {
            browserPages.add(uri.toString());
        }
    }

    /** The platform's permission dialog: the user allows what the app asks for. */
    private void answerPermissionRequests() {
        // Only the top screen's latest request is checked, once per step.
        Activity activity = top();
        if (activity == null) return;
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The last request stays the same object until the app asks again, hence the answered
        // list.
        if (request == null || answered.contains(request)) return;
        answered.add(request);
        permissionsAsked.addAll(java.util.Arrays.asList(request.requestedPermissions));
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // A new int array is all zeros, which is PERMISSION_GRANTED for every permission asked.
        int[] results = new int[request.requestedPermissions.length];
        // The permissions are granted before the callback runs, so a permission check made inside
        // it agrees with the result.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private void closeFinished() {
        boolean topClosed = false;
        List<Runnable> results = new ArrayList<>();
        // Walking from the top down means that removing index i leaves the lower indexes valid.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            Activity closing = controller.get();
            if (closing.isFinishing()) {
                // Records whether the screen on top went away, which means the screen now on top
                // must come back to the foreground.
                topClosed |= i == stack.size() - 1;
                stack.remove(i);
                Pair<Activity, Intent> request = requests.remove(closing);
                // A result goes only to an asker that is still alive. It is collected now and
                // delivered after the loop, so the uncovered screen can restart first.
                if (request != null && !request.first.isFinishing()) {
                    // the code and data the closing screen set go to the screen that asked
                    int code = shadowOf(closing).getResultCode();
                    Intent data = shadowOf(closing).getResultIntent();
                    results.add(() -> shadowOf(request.first).receiveResult(request.second, code, data));
                }
                close(controller);
            }
        }
        // If only screens lower in the stack finished, back stays null and the top screen sees no
        // lifecycle change.
        ActivityController<? extends Activity> back = topClosed && !stack.isEmpty() ? stack.get(stack.size() - 1) : null;
        // as on Android, a result arrives after the screen restarts and before it resumes
        if (back != null) back.restart();
        results.forEach(Runnable::run);
        if (back != null) back.resume();
    }

    private static void close(ActivityController<? extends Activity> controller) {
        try {
            // A step that throws skips the steps after it, for example on an activity already
            // destroyed, so closing is best effort.
            controller.pause().stop().destroy();
        } catch (RuntimeException e) {
            // an activity already past one of these steps
        }
    }

    // ---- what a screen shows ------------------------------------------------------------------

    /** The texts of the visible text views and buttons of the top screen and of open dialogs. */
    public List<String> texts() {
        // Texts come in view-tree order: the top screen first, then each showing dialog.
        List<String> texts = new ArrayList<>();
        Activity activity = top();
        if (activity != null) {
            collect(activity.getWindow().getDecorView(), texts);
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow() != null) {
                collect(dialog.getWindow().getDecorView(), texts);
            }
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not VISIBLE (INVISIBLE or GONE) hides its whole subtree, as on screen.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) texts.add(text.toString());
        } else if (view instanceof WebView) {
            // A web view contributes "[page <address>]" built from the address it last loaded.
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            if (url != null) texts.add("[page " + url + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    /** Prints the top screen's name and texts. */
    public void print(PrintStream out) {
        Activity activity = top();
        out.println("== " + (activity == null ? "(no screen)" : activity.getClass().getSimpleName()));
        for (String text : texts()) {
            // Newlines are flattened so each text stays on one output line.
            out.println("   " + text.replace("\n", " "));
        }
    }

    /** Saves a picture of the top screen as a PNG file. */
    public File savePicture(File directory, String name) throws Exception {
        Activity activity = top();
        if (activity == null) return null;
        View root = activity.getWindow().getDecorView();
        // At least 1 pixel each way, because a bitmap cannot be created with a zero size, which a
        // screen has before its first layout.
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        directory.mkdirs();
        File file = new File(directory, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality value does not matter for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Finds the view whose text is the given text on the top screen, or in an open dialog. */
    public View viewWithText(String text) {
        List<View> found = new ArrayList<>();
        Activity activity = top();
        if (activity != null) find(activity.getWindow().getDecorView(), text, found);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow() != null) find(dialog.getWindow().getDecorView(), text, found);
        }
        // The last match wins. Dialogs are searched after the screen, so a dialog's text beats the
        // same text behind it, and within one tree the match found later in tree order wins.
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    private static void find(View view, String text, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        // contentEquals compares against the view's CharSequence, so styled or spanned text
        // matches too.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) found.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) find(group.getChildAt(i), text, found);
        }
    }

    /**
     * Taps the view that shows the given text (or the row holding it), scrolling lists down to
     * it first as the user would.
     */
    public void tap(String text) throws Exception {
        View view = viewWithText(text);
        // Up to 20 rounds, each scrolling every list down and stepping, so items laid out further
        // down can appear; the loop stops early if no screen is left.
        for (int i = 0; view == null && i < 20 && top() != null; i++) {
            scrollDown(top().getWindow().getDecorView());
            step();
            view = viewWithText(text);
        }
        if (view == null) throw new AssertionError("nothing shows \"" + text + "\": " + texts());
        // The matching text view is often not clickable itself, so the code walks up to the row or
        // button that handles the tap.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        // One step after the click runs the work and the screen starts that the click caused.
        step();
    }

    private static void scrollDown(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof androidx.recyclerview.widget.RecyclerView || view instanceof android.widget.ScrollView) {
            // Scrolls half the view's height but at least 100 px: 120 px for a 240 px list, 100 px
            // for a 150 px one.
            view.scrollBy(0, Math.max(view.getHeight() / 2, 100));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) scrollDown(group.getChildAt(i));
        }
    }
}
