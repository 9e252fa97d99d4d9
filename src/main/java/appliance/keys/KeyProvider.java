/*
 * Produces a space-separated description of key entries as title/code pairs. The component factory
 * collects every KeyEntry contributed to the set, and the constructor joins them once.
 * getDescription then appends whatever the registry holds at call time, so registry keys stay
 * current while the set entries are fixed.
 */
package appliance.keys;

import java.util.Iterator;
import java.util.Set;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

public class KeyProvider implements DescriptionProvider {
    private final String keyList;
    private final KeyRegistry keySource;

    KeyProvider(Set<KeyEntry> keys, KeyRegistry keySource) {
        this.keyList = joinKeys(keys);
        this.keySource = keySource;
    }

    public static Component createComponent() {
        return Component
                .builder(DescriptionProvider.class)
                .add(Dependency.setOf(KeyEntry.class))
                .factory(c -> createProvider(c))
                .build();
    }

    private static DescriptionProvider createProvider(ComponentContainer container) {
        return new KeyProvider(container.setOf(KeyEntry.class), KeyRegistry.getInstance());
    }

    /**
     * Works in the set's iteration order. Example: entries (a, 1) and (b, 2) yield "a/1 b/2". An
     * empty set yields an empty string, and there is no trailing space because the separator is
     * written only when another entry follows.
     */
    private static String joinKeys(Set<KeyEntry> keys) {
        StringBuilder description = new StringBuilder();
        Iterator<KeyEntry> iterator = keys.iterator();

        while (iterator.hasNext()) {
            KeyEntry nextKey = iterator.next();
            description.append(nextKey.getTitle());
            description.append('/');
            description.append(nextKey.getDisplayCode());
            if (iterator.hasNext()) {
                description.append(' ');
            }
        }

        return description.toString();
    }

    @Override
    public String getDescription() {
        if (keySource.getKeys().isEmpty()) {
            return keyList;
        } else {
            return keyList + " " + joinKeys(keySource.getKeys());
        }
    }
}
