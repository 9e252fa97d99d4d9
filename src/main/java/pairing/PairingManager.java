package pairing;

import android.content.Context;

/**
 * Pairing of an appliance's adaptor; the application answers what the pairing asks of it.
 */
public class PairingManager {

    /**
     * What the pairing asks of the application.
     */
    public interface ProductListener {
        /** Product family of this app. */
        String getProductType();

        /** A stored setting by its key. */
        String getPreference(String key);

        /** Called when the pairing ends with its result code. */
        void onPairingFinished(Context context, int result);
    }
}
