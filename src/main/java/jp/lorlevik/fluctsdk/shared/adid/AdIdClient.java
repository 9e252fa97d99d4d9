/*
 * Fetches advertising info asynchronously. load starts a thread that asks AdvertisingInfoProvider,
 * wraps the answer as Succeed or Failed, and posts that result to the main looper for the
 * callback. Each call starts its own thread.
 */
package jp.lorlevik.fluctsdk.shared.adid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import jp.lorlevik.fluctsdk.internal.obfuscated.AdvertisingInfoProvider;
import jp.lorlevik.fluctsdk.shared.AdvertisingInfo;

/**
 * Looks up the advertising ID off the main thread and reports the result on the main thread.
 */
public class AdIdClient {

    public interface Callback {
        void onResult(Result result);
    }

    /**
     * The private constructor limits results to Succeed and Failed.
     */
    public abstract static class Result {
        private Result() {
        }
    }

    public static final class Succeed extends Result {
        public final String adId;
        public final boolean isLmt;

        Succeed(String adId, boolean isLmt) {
            this.adId = adId;
            this.isLmt = isLmt;
        }
    }

    public static final class Failed extends Result {
    }

    public void load(Context context, final Callback callback) {
        // Only the application context is passed to the worker thread.
        final Context appContext = context.getApplicationContext();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                AdvertisingInfo info = new AdvertisingInfoProvider().getAdvertisingInfo(appContext);
                // A null answer from the provider is the only case that yields Failed.
                final Result result = info == null
                        ? new Failed() : new Succeed(info.getAdvertisingId(), info.isLmt());
                // Posted to the main looper, so the callback always runs on the main thread,
                // whichever thread called load.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        }).start();
    }
}
