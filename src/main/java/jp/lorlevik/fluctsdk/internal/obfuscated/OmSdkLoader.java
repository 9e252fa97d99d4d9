/*
 * Loads a script resource asynchronously. load starts a new thread that reads the raw resource
 * into a string and then posts a LoadSuccess or a LoadError to the main looper, where the callback
 * runs. Each call to load starts its own thread and reads the resource again; nothing is cached
 * between calls.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the Open Measurement JS library from a raw resource off the main thread, and reports its
 * text (or why it could not be read) on the main thread.
 */
public class OmSdkLoader {
    /**
     * The application context is kept, so the worker thread never holds an activity.
     */
    private final Context context;
    private final int resourceId;
    private final LoadCallback callback;

    public interface LoadCallback {
        void onResult(LoadResult result);
    }

    /**
     * The private constructor limits subclasses to the two nested ones, so callers can tell the
     * outcomes apart with instanceof.
     */
    public abstract static class LoadResult {
        private LoadResult() {
        }

        public static final class LoadSuccess extends LoadResult {
            /** The script text, handed to each native ad session. */
            public final String partnerName;

            LoadSuccess(String partnerName) {
                this.partnerName = partnerName;
            }
        }

        public static final class LoadError extends LoadResult {
            /**
             * The text of the exception that stopped the read, for example one for a missing
             * resource id.
             */
            public final String reason;

            LoadError(String reason) {
                this.reason = reason;
            }
        }
    }

    public OmSdkLoader(Context context, int resourceId, LoadCallback callback) {
        this.context = context.getApplicationContext();
        this.resourceId = resourceId;
        this.callback = callback;
    }

    public void load() {
        // The handler is bound to the main looper rather than to the caller's looper, so load may
        // be called from any thread and the callback still runs on the main thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final LoadResult result = read();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        }).start();
    }

    /**
     * Never throws: any exception, a missing resource included, becomes a LoadError.
     */
    private LoadResult read() {
        try {
            InputStream in = context.getResources().openRawResource(resourceId);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                // The whole resource is held in memory and decoded as UTF-8.
                return new LoadResult.LoadSuccess(new String(out.toByteArray(), StandardCharsets.UTF_8));
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return new LoadResult.LoadError(e.toString());
        }
    }
}
