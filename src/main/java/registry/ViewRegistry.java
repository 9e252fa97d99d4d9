/*
 * Eager singleton whose getViews returns the live ConcurrentLinkedQueue, so callers add and remove
 * entries directly and can iterate without ConcurrentModificationException. Entries stay until
 * removed, even after their view is collected.
 */
package registry;

import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;

import managed.ManagedView;

/**
 * Process-wide list of the views that are tracked.
 */
public class ViewRegistry {
    private static final ViewRegistry INSTANCE = new ViewRegistry();

    private final Collection<ManagedView> views = new ConcurrentLinkedQueue<>();

    public static ViewRegistry getInstance() {
        return INSTANCE;
    }

    public Collection<ManagedView> getViews() {
        return views;
    }
}
