package app.common;

/**
 * Callback handed to a StateHolder together with the state it keeps.
 */
public interface StateCallback {
}
