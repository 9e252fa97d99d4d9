/*
 * Forwards messages to android.util.Log at a chosen priority. The convenience methods differ only
 * in their level, and WebView console levels can be mapped onto the same scale.
 */
package jp.lorlevik.fluctsdk.shared;

import android.util.Log;
import android.webkit.ConsoleMessage;

/**
 * Writes the SDK's messages to logcat, each at its level.
 */
public class LogWriter {

    public enum LogLevel {
        VERBOSE(Log.VERBOSE),
        DEBUG(Log.DEBUG),
        INFO(Log.INFO),
        WARN(Log.WARN),
        ERROR(Log.ERROR);

        /**
         * The android.util.Log priority, passed straight to Log.println.
         */
        private final int priority;

        LogLevel(int priority) {
            this.priority = priority;
        }

        /**
         * Maps a WebView console level to a log level; an unknown or null level logs as INFO.
         */
        public static LogLevel convertFromConsoleMessage(ConsoleMessage.MessageLevel level) {
            // Tested first because a switch on a null enum throws NullPointerException.
            if (level == null) {
                return INFO;
            }
            switch (level) {
                // TIP has no Log counterpart and is logged as VERBOSE.
                case TIP:
                    return VERBOSE;
                case DEBUG:
                    return DEBUG;
                case WARNING:
                    return WARN;
                case ERROR:
                    return ERROR;
                case LOG:
                default:
                    return INFO;
            }
        }
    }

    public void verbose(String tag, String message) {
        log(LogLevel.VERBOSE, tag, message);
    }

    public void debug(String tag, String message) {
        log(LogLevel.DEBUG, tag, message);
    }

    public void warn(String tag, String message) {
        log(LogLevel.WARN, tag, message);
    }

    public void error(String tag, String message) {
        log(LogLevel.ERROR, tag, message);
    }

    /**
     * Log.println does not accept a null message, so the message must be non-null.
     */
    public void log(LogLevel level, String tag, String message) {
        Log.println(level.priority, tag, message);
    }
}
