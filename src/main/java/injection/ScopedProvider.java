package injection;

/**
 * Declares nothing of its own; it only extends d9.a_2.
 */
public interface ScopedProvider extends d9.a_2 {
}
