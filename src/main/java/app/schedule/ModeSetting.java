/*
 * Pairs an integer code with one of three modes; getTitleId returns that code unchanged.
 */
package app.schedule;

public class ModeSetting {

	private int code;
	private Mode mode;


	public ModeSetting(int code, Mode mode) {
		this.code = code;
		this.mode = mode;
	}


	public Mode getMode() {
		return mode;
	}

	public int getTitleId() {
		return code;
	}


	public enum Mode {
		NONE, POWER, CADR
	}
}
