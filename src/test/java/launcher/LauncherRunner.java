package launcher;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric's runner, drawing views for real (native graphics) where Robolectric ships them
 * (Linux and Windows on x86-64, macOS), so the launcher's pictures show the screens.
 */
public class LauncherRunner extends RobolectricTestRunner {
    static {
        String os = System.getProperty("os.name", "").toLowerCase();
        String arch = System.getProperty("os.arch", "").toLowerCase();
        boolean x64 = arch.equals("amd64") || arch.equals("x86_64");
        if (System.getProperty("robolectric.graphicsMode") == null && (os.contains("mac") || x64)) {
            System.setProperty("robolectric.graphicsMode", "NATIVE");
        }
    }

    public LauncherRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }
}
