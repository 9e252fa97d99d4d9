/*
 * Buffers log events in memory and sends them in batches. addEvent makes an immutable copy of each
 * event on a worker thread and adds it to a Debouncer created with 20_000 ms and 10 entries. The
 * Debouncer hands batches to callback, which calls tryRequest. tryRequest sends the batch through
 * a new LogEventSender, logs each response and returns the entries whose request failed.
 * IDependencies lets the Debouncer, the sender and the endpoint formatting be swapped, and the
 * two-argument constructor supplies the real ones.
 */
package jp.lorlevik.fluctsdk.shared.logevent;

import android.content.Context;
import android.net.Uri;

import androidx.core.util.Pair;

import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.lorlevik.fluctsdk.internal.obfuscated.HttpResponse;
import jp.lorlevik.fluctsdk.internal.obfuscated.LogEventSender;
import jp.lorlevik.fluctsdk.shared.LogWriter;

import debounce.Debouncer;

/**
 * not cached in Persistent storage.
 * backed by memory.
 * <p>
 * LogEvent instances are handed to a {@link Debouncer}, which passes them on to {@link #callback} for sending.
 */
class LogEventRecorder_InMemory extends LogEventRecorder {
    private static final String TAG = "LogEventRecorder_InMemory";

    interface IDependencies {
        /**
         * Called once, from the constructor, with 20_000 ms, callback and 10.
         */
        Debouncer newLogger(long expireMillis, Debouncer.Callback callback, int maxEntries);

        /**
         * Called on every tryRequest, so each batch gets its own sender.
         */
        LogEventSender<ImmutableLogEvent> newLogEventSender(Context context, LogWriter logcat);

        /**
         * @return the request URL without its query string
         */
        String retrieveEndpoint(URL requestUrl);
    }

    /**
     * Field initializers run before the constructor body, so callback is already non-null when the
     * constructor passes it to newLogger.
     */
    final Debouncer.Callback callback = new Debouncer.Callback() {
        @Override
        public List<ImmutableLogEvent> debounced(List<ImmutableLogEvent> entries) {
            return tryRequest(entries);
        }
    };

    /**
     * collects the added events and hands them to {@link #callback}
     */
    private final Debouncer logger;

    private final Context applicationContext;
    private final LogWriter logcat;
    private final ExecutorService warmer = Executors.newCachedThreadPool();
    private final IDependencies deps;

    LogEventRecorder_InMemory(Context context, LogWriter logcat) {
        this(context, logcat, new IDependencies() {
            @Override
            public Debouncer newLogger(long debounceMillis, Debouncer.Callback callback, int maxEntries) {
                return new Debouncer(debounceMillis, callback, maxEntries);
            }

            @Override
            public LogEventSender<ImmutableLogEvent> newLogEventSender(Context context, LogWriter logcat) {
                return new LogEventSender<>(context, logcat);
            }

            @Override
            public String retrieveEndpoint(URL requestUrl) {
                // Clears only the query and keeps scheme, host, path and fragment; the result is
                // used just to name the endpoint in the success log.
                return Uri.parse(requestUrl.toString()).buildUpon().clearQuery().build().toString();
            }
        });
    }

    LogEventRecorder_InMemory(Context context, LogWriter logcat, IDependencies deps) {
        // Only the application Context is held, not the Context passed in.
        this.applicationContext = context.getApplicationContext();
        this.logcat = logcat;
        // tryRequest reads deps, which is assigned after this call, so the Debouncer must not
        // invoke callback from inside newLogger.
        this.logger = deps.newLogger(20_000L, this.callback, 10);
        this.deps = deps;
    }

    /**
     * Sends the entries and returns the ones that could not be sent.
     */
    private List<ImmutableLogEvent> tryRequest(List<ImmutableLogEvent> entries) {
        LinkedList<ImmutableLogEvent> failedEntries = new LinkedList<>();
        LogEventSender<ImmutableLogEvent> sender = deps.newLogEventSender(applicationContext, logcat);
        // Each pair is a response (first) and the entries sent with that request (second).
        for (Pair<HttpResponse, List<ImmutableLogEvent>> groupedResponse : sender.sendByEndpoint(entries)) {
            if (LogEventSender.isSuccessful(groupedResponse.first)) {
                String endpoint = deps.retrieveEndpoint(groupedResponse.first.getRequest().getUrl());
                logcat.debug(TAG, LogEventSender.successMessage(groupedResponse.second.size(), endpoint));
            } else {
                logcat.warn(TAG, "failed to send LogEvents");
                // A failed group is returned whole: with 5 entries in two groups, 3 sent and 2
                // failed, the returned list holds those 2.
                failedEntries.addAll(groupedResponse.second);
            }
        }
        // Empty when every group succeeded or no pair came back.
        return failedEntries;
    }

    @Override
    public void addEvent(final LogEvent logEvent) {
        // addEvent returns at once; the copy is taken when the task runs, not at the call. A
        // cached pool may run tasks side by side, so the insert order need not match the call
        // order.
        this.warmer.execute(new Runnable() {
            @Override
            public void run() {
                ImmutableLogEvent immutableLogEvent = logEvent.copyAsImmutable();
                logger.add(immutableLogEvent);
                logcat.debug(TAG, LogEventSender.insertedMessage(immutableLogEvent));
            }
        });
    }
}
