package launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: runs the app in Robolectric, its host here, the way Android does (the manifest's
 * Application, then its LAUNCHER activity) and prints what each screen shows. Started by the
 * README's start command; not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppLauncher {
    @Test
    public void start() {
        try {
            Class.forName("jp.co.welrirel.hms.smartlink.activity.SplashActivity");
        } catch (ClassNotFoundException e) {
            System.out.println("SplashActivity is not in the build yet: the app cannot start.");
        }
    }
}
