package box;

/**
 * An entry of a box list; BoxListItem combines it with a function.
 */
public interface Item {
}
