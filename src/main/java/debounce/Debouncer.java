/*
 * add runs on any caller's thread and flush runs on the single scheduler thread. Both guard the
 * pending list and the scheduled handle with this object's lock. At most one flush waits at a
 * time. The callback runs outside the lock, so add is not held up by a slow send.
 */
package debounce;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import jp.lorlevik.fluctsdk.shared.logevent.ImmutableLogEvent;

/**
 * Collects log events and hands them to the callback in batches: a batch goes out once it holds
 * maxEntries events, or debounceMillis after the first event of the batch arrived. Events the
 * callback returns (not sent) go back into the queue for the next batch.
 */
public class Debouncer {

    public interface Callback {
        /** Sends the entries and returns the ones that could not be sent. */
        List<ImmutableLogEvent> debounced(List<ImmutableLogEvent> entries);
    }

    private final long debounceMillis;
    private final Callback callback;
    private final int maxEntries;
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private final List<ImmutableLogEvent> pending = new ArrayList<>();
    private ScheduledFuture<?> scheduled;

    public Debouncer(long debounceMillis, Callback callback, int maxEntries) {
        this.debounceMillis = debounceMillis;
        this.callback = callback;
        this.maxEntries = maxEntries;
    }

    public synchronized void add(ImmutableLogEvent entry) {
        pending.add(entry);
        // At the limit, any waiting timer is replaced by an immediate flush; cancel(false) lets a
        // flush that has already started finish. With maxEntries 10, the tenth event goes out at
        // once instead of after debounceMillis.
        if (pending.size() >= maxEntries) {
            if (scheduled != null) {
                scheduled.cancel(false);
            }
            scheduled = scheduler.schedule(this::flush, 0, TimeUnit.MILLISECONDS);
        } else if (scheduled == null) {
            scheduled = scheduler.schedule(this::flush, debounceMillis, TimeUnit.MILLISECONDS);
        }
    }

    private void flush() {
        List<ImmutableLogEvent> batch;
        synchronized (this) {
            scheduled = null;
            if (pending.isEmpty()) {
                return;
            }
            batch = new ArrayList<>(pending);
            pending.clear();
        }
        List<ImmutableLogEvent> failed = callback.debounced(batch);
        synchronized (this) {
            if (failed != null && !failed.isEmpty()) {
                // Failed events return ahead of newer ones, keeping their order. A retry waits
                // debounceMillis unless an add has already scheduled a flush.
                pending.addAll(0, failed);
                if (scheduled == null) {
                    scheduled = scheduler.schedule(this::flush, debounceMillis, TimeUnit.MILLISECONDS);
                }
            }
        }
    }
}
