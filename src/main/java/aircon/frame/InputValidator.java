/*
 * Returns at once on an empty frame; no other input is checked or rejected.
 */
package aircon.frame;

public abstract class InputValidator {
	public static void validate(String frame) {
		if (frame.isEmpty()) return;
	}
}
