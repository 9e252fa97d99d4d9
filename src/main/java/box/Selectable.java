package box;

/**
 * Something the user can pick from a list of boxes.
 */
public interface Selectable {
}
