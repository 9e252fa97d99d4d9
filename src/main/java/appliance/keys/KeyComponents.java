package appliance.keys;

import android.content.Context;

import s7.c_2;
import s7.e_2;
import s7.r_2;

public abstract class KeyComponents {
    public static c_2 createKeyComponent(String title, String displayCode) {
        return c_2.l(KeyEntry.create(title, displayCode), KeyEntry.class);
    }

    /**
     * Unlike createKeyComponent, the display code is not fixed here. The formatter produces it
     * each time buildFormattedKey runs.
     */
    public static c_2 createFormattedComponent(String title, KeyFormatter formatter) {
        return c_2
                .m(KeyEntry.class)
                .b(r_2.i(Context.class))
                .f(container -> buildFormattedKey(title, formatter, container))
                .d();
    }

    private static KeyEntry buildFormattedKey(
            String title,
            KeyFormatter formatter,
            e_2 container
    ) {
        Context context = (Context) container.a(Context.class);
        return KeyEntry.create(title, formatter.format(context));
    }

    /**
     * The Context is passed in as Object.
     */
    public interface KeyFormatter {
        String format(Object context);
    }
}
