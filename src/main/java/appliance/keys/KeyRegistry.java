/*
 * Holds one shared set of KeyEntry values behind a lock, and hands out read-only snapshots of it.
 */
package appliance.keys;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Process-wide set of keys, read by KeyProvider on every call.
 */
public class KeyRegistry {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final KeyRegistry INSTANCE = new KeyRegistry();

    private final Set<KeyEntry> keys = new HashSet<>();

    public static KeyRegistry getInstance() {
        return INSTANCE;
    }

    public Set<KeyEntry> getKeys() {
        synchronized (keys) {
            // Copies under the lock and returns the copy read-only. Callers can iterate without
            // holding the lock, and later changes to the set do not show in a snapshot already
            // taken.
            return Collections.unmodifiableSet(new HashSet<>(keys));
        }
    }
}
