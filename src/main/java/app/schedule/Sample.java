package app.schedule;

/**
 * Base for one reading. Humidity, air quality and wind speed are masked while off. Temperatures,
 * pressure and mode are always returned as stored.
 */
public abstract class Sample {

	protected float tempMin = 0f;
	protected float tempMax = 0f;
	protected float tempAvg = 0f;
	protected int humidity = 0;
	protected int airQuality = 0;
	protected int windSpeed = 0;
	protected int mode = 0;
	protected float pressure = 0f;


	public Sample() {
	}

	public float getPressure() {
		return pressure;
	}

	public int getMode() {
		return mode;
	}

	// -1000 marks a value that is not available while off
	public int getWindSpeed() {
		return isOff() ? -1000 : windSpeed;
	}

	public float getTempAvg() {
		return this.tempAvg;
	}

	public int getHumidity() {
		return isOff() ? -1000 : humidity;
	}

	public int getAirQuality() {
		return isOff() ? -1000 : airQuality;
	}

	public float getTempMin() {
		return tempMin;
	}

	public float getTempMax() {
		return tempMax;
	}

	/**
	 * Only mode 1 counts as off; 0, the default, does not. The setters keep the raw values, so
	 * moving mode away from 1 makes the stored values visible again.
	 */
	protected boolean isOff() {
		return 1 == mode;
	}


	/**
	 * The slot's time of day in minutes, used as the chart x value. It is kept in tempMin, which
	 * the climate charts read as their x value too.
	 */
	public void setMinutes(int minutes) {
		this.tempMin = minutes;
	}

	public float getTime() {
		return tempMin;
	}

	public void setPressure(float pressure) {
		this.pressure = pressure;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setWindSpeed(int windSpeed) {
		this.windSpeed = windSpeed;
	}

	public void setTempAvg(float tempAvg) {
		this.tempAvg = tempAvg;
	}

	public void setHumidity(int humidity) {
		this.humidity = humidity;
	}

	public void setAirQuality(int airQuality) {
		this.airQuality = airQuality;
	}

	public void setTempMin(float tempMin) {
		this.tempMin = tempMin;
	}

	public void setTempMax(float tempMax) {
		this.tempMax = tempMax;
	}
}
