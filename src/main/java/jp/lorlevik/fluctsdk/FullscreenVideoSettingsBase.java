/*
 * Stores the test and debug flags shared by the fullscreen video settings classes and serves them
 * through FullscreenVideoSettings. Equality, hashing and parceling all use just these two flags.
 */
package jp.lorlevik.fluctsdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.EnumMap;
import java.util.Map;

import jp.lorlevik.fluctsdk.shared.AdNetwork;
import jp.lorlevik.fluctsdk.shared.fullscreenads.FullscreenVideoSettings;

/**
 * What the settings of the fullscreen video ad units share: test and debug mode, written to a
 * Parcel in that order. Settings of the same class with equal modes are equal and hash alike.
 */
abstract class FullscreenVideoSettingsBase implements FullscreenVideoSettings, Parcelable {
    private final boolean testMode;
    private final boolean debugMode;

    FullscreenVideoSettingsBase(boolean testMode, boolean debugMode) {
        this.testMode = testMode;
        this.debugMode = debugMode;
    }

    /** Every network is switched on. */
    @Override
    public Map<AdNetwork, Boolean> getAdNetworkStatus() {
        // Builds a new map on each call, so a caller may change it without affecting later calls.
        Map<AdNetwork, Boolean> status = new EnumMap<>(AdNetwork.class);
        for (AdNetwork network : AdNetwork.values()) {
            status.put(network, true);
        }
        return status;
    }

    @Override
    public boolean isTestMode() {
        return testMode;
    }

    @Override
    public boolean isDebugMode() {
        return debugMode;
    }

    @Override
    public boolean equals(Object o) {
        // Comparing classes makes settings of two different subclasses unequal even when their
        // flags match.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        FullscreenVideoSettingsBase other = (FullscreenVideoSettingsBase) o;
        return testMode == other.testMode && debugMode == other.debugMode;
    }

    @Override
    public int hashCode() {
        // Packs the flags into 0 to 3: test only gives 2, debug only gives 1, both give 3. Equal
        // settings always get the same number.
        return (testMode ? 1 : 0) * 2 + (debugMode ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each flag is written as an int, 1 for true and 0 for false, and a reader must take them
        // in this order.
        dest.writeInt(testMode ? 1 : 0);
        dest.writeInt(debugMode ? 1 : 0);
    }
}
