/*
 * Abstract sink for log events with a lazily created, synchronized process-wide instance; only the
 * first getInstance call's context is used, together with a new LogWriter.
 */
package jp.lorlevik.fluctsdk.shared.logevent;

import android.content.Context;

import jp.lorlevik.fluctsdk.shared.LogWriter;

/**
 * Takes log events for sending. The process-wide recorder keeps them in memory.
 */
public abstract class LogEventRecorder {
    private static LogEventRecorder instance;

    public abstract void addEvent(LogEvent logEvent);

    public static synchronized LogEventRecorder getInstance(Context context) {
        if (instance == null) {
            instance = new LogEventRecorder_InMemory(context, new LogWriter());
        }
        return instance;
    }
}
