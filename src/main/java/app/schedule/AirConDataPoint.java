/*
 * Adds flow level, power, energy and target temperature to Sample. Each starts at zero and changes
 * only through its setter. getValue and getEnergy return the same field, so energy feeds both, and
 * getState passes Sample's mode through.
 */
package app.schedule;

/**
 * One air-con reading slot. The state is the mode, the value is the cumulative energy reading and
 * the temperature is the target temperature.
 */
public class AirConDataPoint extends Sample {

	protected int flowLevel = 0;
	protected float power = 0f;
	protected float energy = 0f;
	protected float targetTemp = 0f;


	public AirConDataPoint() {
	}

	public int getFlowLevel() {
		return flowLevel;
	}

	public float getPower() {
		return power;
	}

	public float getEnergy() {
		return energy;
	}

	/**
	 * Returns the stored target temperature, not a room reading.
	 */
	public float getTemperature() {
		return targetTemp;
	}

	public int getState() {
		return mode;
	}

	public float getValue() {
		return energy;
	}


	public void setFlowLevel(int flowLevel) {
		this.flowLevel = flowLevel;
	}

	public void setPower(float power) {
		this.power = power;
	}

	public void setEnergy(float energy) {
		this.energy = energy;
	}

	public void setTargetTemp(float targetTemp) {
		this.targetTemp = targetTemp;
	}
}
