/*
 * Reads three flags from a hex status string. parse passes the code of the property's binary view
 * to the constructor, which turns the bytes at offsets 8 and 10 into bit strings and keeps single
 * positions. The input must be at least 12 characters long.
 */
package app.apdu;

import app.sytalin.DeviceControlApi;

import smartlink.appliance.Logger;

public class FlagsResponse {
    private boolean flagA;
    private boolean flagB;
    private boolean flagC;

    private void parseFlagsAB(String str) {
        String binary8 = StatusUtils.toBinary8(str);
        // Bit characters 5 and 6 of the first byte are used; parseFlagC reads character 5 of the
        // next byte.
        this.flagB = binary8.substring(5, 6).equals("1");
        this.flagA = binary8.substring(6, 7).equals("1");
    }

    private boolean parseFlagC(String str) {
        return StatusUtils.toBinary8(str).substring(5, 6).equals("1");
    }

    private FlagsResponse(String str) {
        if (Logger.debugEnabled) {
            Logger.debug(getClass(), "value = " + str);
        }
        parseFlagsAB(str.substring(8, 10));
        this.flagC = parseFlagC(str.substring(10, 12));
    }

    public static FlagsResponse parse(DeviceControlApi.PropertyStatus propertyStatus) {
        return new FlagsResponse(propertyStatus.asBinary().getCode());
    }

    public boolean isFlagC() {
        return this.flagC;
    }

    public boolean isFlagA() {
        return this.flagA;
    }

    public boolean isFlagB() {
        return this.flagB;
    }
}
