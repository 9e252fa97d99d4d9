package app.io;

import java.io.Closeable;
import java.io.IOException;

public abstract class StreamUtils {

    /**
     * Closes a close-able if it is not null. When a primary exception is
     * given, a failure while closing is added to it as "suppressed" rather
     * than thrown; otherwise the failure is thrown.
     */
    public static final void closeSuppressed(final Closeable closeMe,
        final Throwable caughtYa) throws IOException {
        if (closeMe != null) {
            if (caughtYa == null) {
                // With no primary exception, a close failure propagates to the caller.
                closeMe.close();
            } else {
                // The close failure is attached to the primary and swallowed, so the caller still
                // throws the original. Errors are caught as well.
                try {
                    closeMe.close();
                } catch (final Throwable couldNotClose) {
                    caughtYa.addSuppressed(couldNotClose);
                }
            }
        }
    }
}
