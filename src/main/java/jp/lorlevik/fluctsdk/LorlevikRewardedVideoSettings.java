/*
 * Settings for a rewarded video unit, holding only the test and debug flags kept by
 * FullscreenVideoSettingsBase. Instances come from the Builder or from CREATOR when read back from
 * a Parcel.
 */
package jp.lorlevik.fluctsdk;

import android.os.Parcel;

/**
 * Settings of a RewardedVideo ad unit. Parcelable, so an app can pass them in mediation extras under
 * the key "settings".
 */
public class LorlevikRewardedVideoSettings extends FullscreenVideoSettingsBase {
    /**
     * Private, so the Builder and CREATOR are the only ways to create one.
     */
    private LorlevikRewardedVideoSettings(boolean testMode, boolean debugMode) {
        super(testMode, debugMode);
    }

    public static class Builder {
        /**
         * Both flags default to false when the Builder's setters are not called.
         */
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

        public LorlevikRewardedVideoSettings build() {
            return new LorlevikRewardedVideoSettings(testMode, debugMode);
        }
    }

    public static final Creator<LorlevikRewardedVideoSettings> CREATOR = new Creator<LorlevikRewardedVideoSettings>() {
        @Override
        public LorlevikRewardedVideoSettings createFromParcel(Parcel in) {
            // Reads testMode first and debugMode second. Any value other than 1 reads as false.
            return new LorlevikRewardedVideoSettings(in.readInt() == 1, in.readInt() == 1);
        }

        @Override
        public LorlevikRewardedVideoSettings[] newArray(int size) {
            return new LorlevikRewardedVideoSettings[size];
        }
    };
}
