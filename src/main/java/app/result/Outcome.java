/*
 * Closeable appliance result; of returns the shared EMPTY instance for any arguments, and close
 * does nothing.
 */
package app.result;

import java.io.Closeable;

import smartlink.appliance.Appliance;

public final class Outcome implements Closeable {
    private static final Outcome EMPTY = new Outcome(false, null);

    private Outcome(boolean success, Appliance item) {

    }

    public static Outcome of(boolean success, Appliance item) {
        return EMPTY;
    }

    @Override
    public final void close() { }
}
