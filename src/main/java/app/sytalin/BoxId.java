/*
 * Mutable identifier string holder; toString returns the stored value, null included.
 */
package app.sytalin;

public class BoxId {

	private String value;

	public BoxId(String string) {
		value = string;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String str) {
		value = str;
	}

	@Override
	public String toString() {
		return getValue();
	}
}
