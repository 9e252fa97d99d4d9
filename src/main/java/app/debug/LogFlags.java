/*
 * Holds two static logging and tracing flags, both false by default.
 */
package app.debug;

public abstract class LogFlags {
    public static boolean logEnabled = false;
    public static boolean traceEnabled = false;
}
