/*
 * Holds summary figures for a range (minimum, maximum, average, spread, peak and a count), each
 * zero until a setter writes it; nothing here computes them.
 */
package app.schedule;

public abstract class RangeStats {

	private float minValue = 0.0f;
	private float maxValue = 0.0f;
	private float avgValue = 0.0f;
	private float spread = 0.0f;
	private float peak = 0.0f;
	private int count = 0;

	public RangeStats() {
	}

	public float getPeak() {
		return peak;
	}

	public float getSpread() {
		return spread;
	}

	public float getMaxValue() {
		return maxValue;
	}

	public float getAvgValue() {
		return avgValue;
	}

	public float getMinValue() {
		return minValue;
	}

	public int getCount() {
		return count;
	}

	public void setPeakValue(float peak) {
		this.peak = peak;
	}

	/**
	 * Writes spread, which getSpread returns.
	 */
	public void setUpperAvgBound(float spread) {
		this.spread = spread;
	}

	/**
	 * Writes maxValue, read by getMaxValue.
	 */
	public void setUpperTempBound(float maxValue) {
		this.maxValue = maxValue;
	}

	/**
	 * Writes avgValue, read by getAvgValue.
	 */
	public void setLowerAvgBound(float avgValue) {
		this.avgValue = avgValue;
	}

	/**
	 * Writes minValue, read by getMinValue.
	 */
	public void setLowerTempBound(float minValue) {
		this.minValue = minValue;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
