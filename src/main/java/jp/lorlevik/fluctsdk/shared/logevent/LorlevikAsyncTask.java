/*
 * Shares one cached thread pool across all tasks. cancel only sets a volatile flag, which
 * doInBackground may poll through isCancelled and which is read again on the main thread to choose
 * between onCancelled and onPostExecute.
 */
package jp.lorlevik.fluctsdk.shared.logevent;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.lorlevik.fluctsdk.internal.obfuscated.Feature;

/**
 * Runs doInBackground on a worker thread and delivers onPostExecute, or onCancelled once cancel
 * was called, on the main thread. onPreExecute runs on the calling thread.
 */
public abstract class LorlevikAsyncTask<Params, Progress, Result> {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final Feature feature;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * volatile so that a cancel from any thread is seen by both the worker and the main thread.
     */
    private volatile boolean cancelled;

    protected LorlevikAsyncTask(Feature feature) {
        this.feature = feature;
    }

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    protected void onCancelled() {
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        boolean wasCancelled = cancelled;
        cancelled = true;
        // True only for the first call; every later call returns false.
        return !wasCancelled;
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    @SafeVarargs
    public final LorlevikAsyncTask<Params, Progress, Result> execute(final Params... params) {
        // Runs synchronously before the work is queued, so it always finishes before
        // doInBackground starts.
        onPreExecute();
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Result result = doInBackground(params);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Read at delivery time, so a cancel made after doInBackground returned
                        // but before this runnable runs still yields onCancelled and drops the
                        // result.
                        if (cancelled) {
                            onCancelled();
                        } else {
                            onPostExecute(result);
                        }
                    }
                });
            }
        });
        return this;
    }
}
