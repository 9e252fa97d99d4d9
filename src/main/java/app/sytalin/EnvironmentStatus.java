/*
 * Holds one appliance, the property map read for it and an integer state, and builds a status line
 * from them. setDevice sets state 1 when the appliance index equals the type given at construction
 * and the appliance is valid; otherwise it sets 4. setValues then sets 2 for a non-null map and 3
 * for null. describe builds text only in state 2 and returns null in any other state. It reads
 * device.unit, so it relies on setDevice having supplied an appliance.
 */
package app.sytalin;

import android.content.Context;

import java.util.HashMap;

import aircon.frame.DeviceStatusHelper;
import smartlink.appliance.Appliance;
import smartlink.appliance.StringIds2;

public class EnvironmentStatus {

    private Appliance device;

    private int state;

    private final int type;

    /**
     * A raw map from property codes such as "BA" and "BB" to DeviceControlApi.PropertyStatus
     * entries, so each entry is cast when it is read.
     */
    private HashMap values;

    public EnvironmentStatus(int type) {
        this.state = 0;
        this.type = type;
    }

    /**
     * Falls back to the unknown text when DeviceStatusHelper throws DeviceStatusException.
     */
    private final String formatDevice(Context ctx) {
        try {
            return DeviceStatusHelper.getStatusText(device, ctx, values);
        } catch (DeviceStatusHelper.DeviceStatusException e) {
            e.printStackTrace();
            return ctx.getString(StringIds2.TEXT_UNKNOWN);
        }
    }

    /**
     * A value of 253 shows as unknown, below 25 as low and above 75 as high; for example, 40 is
     * formatted as "40". A missing entry, an ApiException or non-numeric text also gives unknown.
     */
    private final String describeHumidity(Context ctx) {
        DeviceControlApi.PropertyStatus humidityStatus = (DeviceControlApi.PropertyStatus) this.values.get("BA");
        if (humidityStatus != null) {
            try {
                int humidity = Integer.parseInt(humidityStatus.requireValue());
                if (humidity == 253) {
                    return ctx.getString(StringIds2.TEXT_UNKNOWN);
                }
                if (humidity < 25) {
                    return ctx.getString(StringIds2.HUMIDITY_LOW);
                }
                if (humidity > 75) {
                    return ctx.getString(StringIds2.HUMIDITY_HIGH);
                }
                return ctx.getString(StringIds2.HUMIDITY_FORMAT, String.valueOf(humidity));
            } catch (HttpApiClient.ApiException | NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return ctx.getString(StringIds2.TEXT_UNKNOWN);
    }

    /**
     * Same scheme as humidity with bounds 0 and 40: -2 gives low, 41 gives high and 22 is
     * formatted. There is no special unknown value.
     */
    private final String describeTemperature(Context ctx) {
        DeviceControlApi.PropertyStatus t = (DeviceControlApi.PropertyStatus) this.values.get("BB");
        if (t != null) {
            try {
                int temperature = Integer.parseInt(t.requireValue());
                if (temperature < 0) {
                    return ctx.getString(StringIds2.TEMPERATURE_LOW);
                }
                if (temperature > 40) {
                    return ctx.getString(StringIds2.TEMPERATURE_HIGH);
                }
                return ctx.getString(StringIds2.TEMPERATURE_FORMAT, String.valueOf(temperature));
            } catch (HttpApiClient.ApiException | NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return ctx.getString(StringIds2.TEXT_UNKNOWN);
    }

    public Appliance getDevice() {
        return device;
    }

    public int getType() {
        return type;
    }

    public final String describe(Context ctx) {
        if (this.state ==  2) {
            return ctx.getString(StringIds2.STATUS_FORMAT,
                    this.device.unit,
                    describeTemperature(ctx),
                    describeHumidity(ctx),
                    formatDevice(ctx));
        }
        return null;
    }

    public int getState() {
        return state;
    }

    /**
     * With a null device, a mismatched index or an invalid appliance the state ends at 4. A
     * matching, valid appliance returns early with the state still 1.
     */
    public void setDevice(Appliance device) {
        this.device = device;
        if (device != null && this.type == device.index) {
            this.state = 1;
            if (device.isValid()) {
                return;
            }
        }
        this.state = 4;
    }

    public void setValues(HashMap data) {
        this.values = data;
        this.state = data != null ? 2 : 3;
    }

    public void setState(int state) {
        this.state = state;
    }

}
