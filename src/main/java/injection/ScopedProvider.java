package injection;

/**
 * Declares nothing of its own; it only extends Provider.
 */
public interface ScopedProvider extends javax.inject.Provider {
}
