package contract;

import android.content.Context;
import android.content.Intent;

/**
 * Base for contracts that turn an input into an Intent to launch and parse the result that
 * comes back.
 */
public abstract class ResultContract {
    /**
     * Creates the intent to launch for the given input.
     *
     * @param context Context that may be used for accessing system resources.
     *
     * @param input Input for the contract.
     */
    public abstract Intent createIntent(Context context, Object input);

    /**
     * Converts the result code and the returned intent into an output value.
     *
     * @param resultCode Result code returned by the launched activity.
     *
     * @param intent Intent returned by the launched activity, may be null.
     */
    public abstract Object parseResult(int resultCode, Intent intent);

    /**
     * Returns a result that is available without launching anything, or null when the
     * contract has to be launched. This base implementation always returns null.
     *
     * @param context Context that may be used for accessing system resources.
     * @param input Input for the contract.
     */
    public SynchronousResult getSynchronousResult(Context context, Object input) {
        return null;
    }

    /**
     * @param value The contract specific output value.
     */
    public static final class SynchronousResult {
        /**
         * A non-null SynchronousResult means nothing is launched. The value it wraps may itself be
         * null.
         */
        public SynchronousResult(Object value) {
            this.value = value;
        }

        public final Object getValue() {
            return value;
        }

        /**
         * Set once in the constructor and never changed afterwards.
         */
        private final Object value;
    }
}
