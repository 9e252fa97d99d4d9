package appliance.keys;

/**
 * Utility class to read a library version.
 */
public abstract class VersionReader {
    /**
     * Reads the version string.
     *
     * @return the version, or {@code null} if the class providing it is absent
     */
    public static String getVersion() {
        // If the class is absent, this access throws NoClassDefFoundError, which becomes null.
        try {
            return kotlin.KotlinVersion.CURRENT.toString();
        } catch (NoClassDefFoundError e) {
            return null;
        }
    }
}
