/*
 * Reports whether a single-value property's code is exactly '30', the same literal that
 * ApduCommands.buildCommandL writes.
 */
package app.apdu;

import app.sytalin.DeviceControlApi;

import smartlink.appliance.Logger;

public class StatusFlagResponse {
    private boolean flagSet;

    private StatusFlagResponse(String str) {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), "value = " + str);
        }
        // Calling equals on the literal turns a null code into false instead of an exception.
        this.flagSet = "30".equals(str);
    }

    public static StatusFlagResponse parse(DeviceControlApi.PropertyStatus propertyStatus) {
        return new StatusFlagResponse(propertyStatus.asSingle().getCode());
    }

    public boolean isFlagSet() {
        return this.flagSet;
    }
}
