/*
 * Combines Selectable and Keyed, adding get() that returns an Object.
 */
package box;

import common.Keyed;

public interface BoxIdentifier extends Selectable, Keyed {
    public Object get();
}
