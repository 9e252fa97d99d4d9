/*
 * Gson model for one energy-saving record, holding two power figures and begin and end times, from
 * which it derives a duration.
 */
package jp.co.welrirel.hms.smartlink.energysaving;

import java.util.Date;

import com.google.gson.annotations.SerializedName;

public class EnergySaving {
    @SerializedName("energy_saving_mode_power_consumption")
    private Float savingModePowerConsumption = null;
    @SerializedName("estimated_power_consumption")
    private Float estimatedPowerConsumption = null;
    @SerializedName("begin")
    private Date beginTime;
    @SerializedName("end")
    private Date endTime;

    public Float getSavingModePowerConsumption() {
        return savingModePowerConsumption;
    }

    public Float getEstimatedPowerConsumption() {
        return estimatedPowerConsumption;
    }

    public Date getBeginTime() {
        return beginTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    /**
     * Returns 0 when either time is missing. Otherwise it returns whole seconds, truncated: a
     * 5,400,999 ms gap gives 5400. The result is negative if end precedes begin.
     */
    public long getDurationSeconds() {
        return (beginTime == null || endTime == null) ? 0 :
                (endTime.getTime() - beginTime.getTime()) / 1000L;
    }
}
