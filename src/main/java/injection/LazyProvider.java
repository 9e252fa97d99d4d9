/*
 * Wraps a Provider so its delegate is called at most once and the value is then returned on every
 * get. It uses double-checked locking on a volatile field.
 */
package injection;

import javax.inject.Provider;

public final class LazyProvider implements Provider {

    /**
     * Private sentinel for "not computed", so a null value from the delegate still counts as
     * computed.
     */
    private static final Object UNINITIALIZED = new Object();
    private volatile Provider delegate;
    private volatile Object instance = UNINITIALIZED;

    private LazyProvider(Provider delegate) {
        this.delegate = delegate;
    }

    public static Provider wrap(Provider delegate) {
        java.util.Objects.requireNonNull(delegate);
        // Wrapping an existing LazyProvider again is skipped, which avoids a second cache layer.
        return delegate instanceof LazyProvider ? delegate : new LazyProvider(delegate);
    }

    /**
     * If a recursive get on the same thread already stored a value, a different outer result
     * throws instead of replacing it.
     */
    public static Object checkResult(Object previous, Object result) {
        boolean previousInitialized = previous != UNINITIALIZED;
        if (previousInitialized && previous != result) {
            throw new IllegalStateException(
                    "Scoped provider was invoked recursively returning different results: "
                            + previous
                            + " & "
                            + result
                            + ". This is likely due to a circular dependency.");
        }
        return result;
    }

    @Override
    public Object get() {
        Object result = instance;
        if (result == UNINITIALIZED) {
            synchronized (this) {
                result = instance;
                if (result == UNINITIALIZED) {
                    result = delegate.get();
                    instance = checkResult(instance, result);
                    /* Null out the reference to the provider. We are never going to need it again, so we
                     * can make it eligible for GC. */
                    delegate = null;
                }
            }
        }
        return result;
    }

}
