/*
 * Holds one string value, set at construction and returned by getValue.
 */
package app.sytalin;

public class TagValue {
    private String value;

    public TagValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
