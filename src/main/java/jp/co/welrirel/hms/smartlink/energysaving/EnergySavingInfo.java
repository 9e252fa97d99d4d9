/*
 * Gson model for a list of energy-saving records, with summary figures for record count, total
 * hours and saving rate. parse builds it from JSON using a date format that includes a zone
 * offset. The two private power sums feed getSavingRate.
 */
package jp.co.welrirel.hms.smartlink.energysaving;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class EnergySavingInfo {
    @SerializedName("appliance_id")
    private String applianceId;
    @SerializedName("energy_saving_list")
    private List<EnergySaving> energySavings;

    public List getEnergySavings() {
        return energySavings;
    }

    /**
     * Adds the saving-mode value only for records where both values are present, matching
     * sumEstimatedPower, so the two sums cover the same records.
     */
    private float sumSavingModePower() {
        if(energySavings == null) {
            return 0;
        }
        float sum = 0;
        for(EnergySaving rec : energySavings) {
            Float savingMode = rec.getSavingModePowerConsumption();
            Float estimated = rec.getEstimatedPowerConsumption();
            if(savingMode != null && estimated != null) {
                sum += savingMode;
            }
        }
        return sum;
    }

    private float sumEstimatedPower() {
        if(energySavings == null) {
            return 0;
        }
        float sum = 0;
        for(EnergySaving rec : energySavings) {
            Float savingMode = rec.getSavingModePowerConsumption();
            Float estimated = rec.getEstimatedPowerConsumption();
            if(savingMode != null && estimated != null) {
                sum += estimated;
            }
        }
        return sum;
    }

    /**
     * Counts every record, including records the power sums skip.
     */
    public int getCount() {
        if(energySavings == null) {
            return 0;
        }
        return energySavings.size();
    }

    /**
     * Sums seconds first and divides once, so partial hours add up across records. Two 5400 s
     * records give 10800 s, which is 3 hours; converting each record to whole hours first would
     * give 2.
     */
    public int getTotalHours() {
        if(energySavings == null) {
            return 0;
        }
        long total = 0;
        for(EnergySaving esi : energySavings) {
            total += esi.getDurationSeconds();
        }
        return (int)((total / 60L) / 60L);
    }

    /**
     * Returns 0 when the estimated sum is 0, so there is no division by zero. Otherwise it returns
     * 1 minus saving/estimated, clamped at 0: sums of 30 and 40 give 0.25, while 50 and 40 give 0.
     */
    public float getSavingRate() {
        float estimatedPower = sumEstimatedPower();
        if(estimatedPower == 0) {
            return 0;
        }
        float savingModePower = sumSavingModePower();
        float savingRate = 1 - (savingModePower / estimatedPower);
        return savingRate > 0 ? savingRate : 0;
    }

    public static EnergySavingInfo parse(String s) {
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create();
        return gson.fromJson(s, EnergySavingInfo.class);
    }
}
