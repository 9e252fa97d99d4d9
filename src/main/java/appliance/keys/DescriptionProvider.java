/*
 * Interface with one method that returns a single text line about the keys.
 */
package appliance.keys;

/**
 * Gives one line describing the keys in use.
 */
public interface DescriptionProvider {
    String getDescription();
}
