/*
 * Builds Firebase component registrations that add KeyEntry values to a shared set. One kind
 * carries a fixed title and code; the other computes its code from the Android Context when the
 * container resolves the set.
 */
package appliance.keys;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

public abstract class KeyComponents {
    public static Component createKeyComponent(String title, String displayCode) {
        return Component.intoSet(KeyEntry.create(title, displayCode), KeyEntry.class);
    }

    public static Component createFormattedComponent(String title, KeyFormatter formatter) {
        return Component
                .intoSetBuilder(KeyEntry.class)
                .add(Dependency.required(Context.class))
                .factory(container -> buildFormattedKey(title, formatter, container))
                .build();
    }

    private static KeyEntry buildFormattedKey(
            String title,
            KeyFormatter formatter,
            ComponentContainer container
    ) {
        Context context = (Context) container.get(Context.class);
        return KeyEntry.create(title, formatter.format(context));
    }

    public interface KeyFormatter {
        String format(Object context);
    }
}
