package contract;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import kotlin.jvm.internal.DefaultConstructorMarker;

/*
Contract whose input is already the Intent to launch; the result wraps the result code
and the returned Intent.
*/
public final class PassThroughContract extends ResultContract {
    /**
     * The caller builds the full Intent, and it is launched exactly as given.
     */
    public Intent passThrough(Context context, Intent input) {
        return input;
    }

    // input is already an Intent.
    @Override
    public Intent createIntent(Context context, Object input) {
        return passThrough(context, (Intent)input);
    }

    // Contract parseResult returns an ActivityResult based on the
    // resultCode and Intent.
    @Override
    public ActivityResult parseResult(int resultCode, Intent intent) {
        // Both the result code and the intent are kept, so callers decide how to treat
        // cancellation. No synchronous result is offered, so this contract always launches.
        return new ActivityResult(resultCode, intent);
    }

    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
