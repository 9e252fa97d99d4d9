/*
 * Sets up the Robolectric runner the launcher tests use. The static block chooses native graphics
 * once, when the class loads, unless the property is already set. run sets the spinner property
 * around each test class and clears it afterwards.
 */
package launcher;

import org.junit.runner.notification.RunNotifier;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric's runner, drawing views for real (native graphics) where Robolectric ships them
 * (Linux and Windows on x86-64, macOS), so the launcher's pictures show the screens, and with
 * spinners reporting their selection once after layout, as on a device (Robolectric reads that
 * setting only as a system property, not from robolectric.properties: it is set while this
 * runner runs a class).
 */
public class LauncherRunner extends RobolectricTestRunner {
    static {
        String os = System.getProperty("os.name", "").toLowerCase();
        String arch = System.getProperty("os.arch", "").toLowerCase();
        // For example, Linux on amd64, or macOS on any architecture, gets NATIVE; Linux on aarch64
        // keeps Robolectric's default mode.
        boolean x64 = arch.equals("amd64") || arch.equals("x86_64");
        if (System.getProperty("robolectric.graphicsMode") == null && (os.contains("mac") || x64)) {
            System.setProperty("robolectric.graphicsMode", "NATIVE");
        }
    }

    public LauncherRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    public void run(RunNotifier notifier) {
        // Set before super.run so Robolectric reads it while this class runs, and cleared in
        // finally so classes run by other runners keep the default.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            super.run(notifier);
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
    }
}
