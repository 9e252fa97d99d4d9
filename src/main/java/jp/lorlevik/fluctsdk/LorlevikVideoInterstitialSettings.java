package jp.lorlevik.fluctsdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.EnumMap;
import java.util.Map;

import jp.lorlevik.fluctsdk.shared.AdNetwork;
import jp.lorlevik.fluctsdk.shared.fullscreenads.FullscreenVideoSettings;

/**
 * Settings of a VideoInterstitial ad unit. Parcelable, so an app can pass them in mediation extras under
 * the key "settings". Equal settings have equal hash codes.
 */
public class LorlevikVideoInterstitialSettings implements FullscreenVideoSettings, Parcelable {
    private final boolean testMode;
    private final boolean debugMode;

    private LorlevikVideoInterstitialSettings(boolean testMode, boolean debugMode) {
        this.testMode = testMode;
        this.debugMode = debugMode;
    }

    public static class Builder {
        private boolean testMode;
        private boolean debugMode;

        public Builder testMode(boolean testMode) {
            this.testMode = testMode;
            return this;
        }

        public Builder debugMode(boolean debugMode) {
            this.debugMode = debugMode;
            return this;
        }

        public LorlevikVideoInterstitialSettings build() {
            return new LorlevikVideoInterstitialSettings(testMode, debugMode);
        }
    }

    /** Every network is switched on. */
    @Override
    public Map<AdNetwork, Boolean> getAdNetworkStatus() {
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
        if (!(o instanceof LorlevikVideoInterstitialSettings)) {
            return false;
        }
        LorlevikVideoInterstitialSettings other = (LorlevikVideoInterstitialSettings) o;
        return testMode == other.testMode && debugMode == other.debugMode;
    }

    @Override
    public int hashCode() {
        return (testMode ? 1 : 0) * 2 + (debugMode ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(testMode ? 1 : 0);
        dest.writeInt(debugMode ? 1 : 0);
    }

    public static final Creator<LorlevikVideoInterstitialSettings> CREATOR = new Creator<LorlevikVideoInterstitialSettings>() {
        @Override
        public LorlevikVideoInterstitialSettings createFromParcel(Parcel in) {
            return new LorlevikVideoInterstitialSettings(in.readInt() == 1, in.readInt() == 1);
        }

        @Override
        public LorlevikVideoInterstitialSettings[] newArray(int size) {
            return new LorlevikVideoInterstitialSettings[size];
        }
    };
}
