/*
 * Fixed English error texts kept as constants; the class cannot be instantiated.
 */
package app.error;

/**
 * Error texts the appliance requests report to their listeners.
 */
public final class ErrorMessages {
    public static final String TIMEOUT = "timeout";
    public static final String IO = "communication error";
    public static final String UNKNOWN = "unknown error";

    private ErrorMessages() {
    }
}
