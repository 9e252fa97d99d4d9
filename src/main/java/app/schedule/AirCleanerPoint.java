/*
 * Adds one int to Sample. getState and getSelected both return it, while getLevel and getValue
 * pass Sample's mode and pressure through.
 */
package app.schedule;

/**
 * One air-cleaner reading slot. selected holds the count reading. The state is that count, the
 * level is the mode, and the value is the cumulative pressure reading (Wh).
 */
public class AirCleanerPoint extends Sample {

	/**
	 * 0 until setSelected runs; there is no range check.
	 */
	protected int selected = 0;


	public AirCleanerPoint() {
	}

	public int getSelected() {
		return selected;
	}

	public int getState() {
		return selected;
	}

	public int getLevel() {
		return mode;
	}

	public float getValue() {
		return pressure;
	}


	public void setSelected(int selected) {
		this.selected = selected;
	}
}
