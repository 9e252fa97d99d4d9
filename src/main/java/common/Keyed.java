package common;

/**
 * Something identified by a key.
 */
public interface Keyed {
}
