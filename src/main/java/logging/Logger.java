/*
 * Each level method runs the message through format and writes it to android.util.Log under the
 * fixed tag; the package-private constructor leaves creation to LoggerFactory.
 */
package logging;

import android.util.Log;

/**
 * Log output of the member login under one tag. Messages may hold "{}" marks, each replaced by
 * the next argument in turn.
 */
public class Logger {
    private final String tag;

    Logger(String tag) {
        this.tag = tag;
    }

    public void verbose(String message, Object... args) {
        Log.v(tag, format(message, args));
    }

    public void debug(String message, Object... args) {
        Log.d(tag, format(message, args));
    }

    public void info(String message, Object... args) {
        Log.i(tag, format(message, args));
    }

    public void error(String message, Object... args) {
        Log.e(tag, format(message, args));
    }

    static String format(String message, Object... args) {
        if (message == null || args == null || args.length == 0) {
            // With no arguments the marks stay as they are; a null message becomes the text null.
            return String.valueOf(message);
        }
        StringBuilder out = new StringBuilder();
        int from = 0;
        int arg = 0;
        int mark;
        // Stops at the first missing mark or when the arguments run out: format("a {} b {}", 1)
        // gives "a 1 b {}", format("x {}", 1, 2) gives "x 1", and a null argument prints as null.
        while (arg < args.length && (mark = message.indexOf("{}", from)) >= 0) {
            out.append(message, from, mark).append(args[arg++]);
            from = mark + 2;
        }
        return out.append(message.substring(from)).toString();
    }
}
