/*
 * Resolves a view intent for a URI before anything can be launched. prepare returns Failed when no
 * activity matches, or a Succeeded whose launch starts the matching activity.
 */
package jp.lorlevik.fluctsdk.shared;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Prepares opening a URL in another app: the result says whether some app can take it.
 */
public class ActivityStarter {
    private final Context context;
    private final Uri uri;

    public ActivityStarter(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    public Result prepare(int flags) {
        // The flags are passed through unchanged; launching from a context that is not an activity
        // needs FLAG_ACTIVITY_NEW_TASK among them.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri).addFlags(flags);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return new Failed();
        }
        return new Succeeded(context, intent);
    }

    /**
     * The private constructor limits results to the two nested kinds.
     */
    public abstract static class Result {
        private Result() {
        }
    }

    /** An app was found; launch() starts it. */
    public static final class Succeeded extends Result {
        /**
         * The context prepare was called with, kept so that launch uses the same one.
         */
        private final Context context;
        private final Intent intent;

        Succeeded(Context context, Intent intent) {
            this.context = context;
            this.intent = intent;
        }

        public void launch() {
            context.startActivity(intent);
        }
    }

    /** No app can open the URL. */
    public static final class Failed extends Result {
    }
}
