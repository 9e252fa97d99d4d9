/*
 * Holds one process-wide on/off flag, created lazily by getInstance and starting enabled; every
 * caller of getInstance reads and writes the same instance, so a setEnabled call is seen by all
 * later isEnabled calls.
 */
package jp.lorlevik.fluctsdk.internal.obfuscated;

/**
 * 活性・非活性を保持するフラグ
 */
public class TrackingFlag {
    private static TrackingFlag instance;
    private boolean enabled = true;

    /**
     * 活性・非活性の設定への参照を返す
     *
     * @return static なTrackingFlagインスタンス
     */
    public static TrackingFlag getInstance() {
        if (instance == null) {
            instance = new TrackingFlag();
        }
        return instance;
    }

    /**
     * 活性・非活性の設定
     *
     * @param enabled 活性にするならtrue
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * 活性・非活性を取得
     *
     * @return enabled enabledならtrue
     */
    public boolean isEnabled() {
        return enabled;
    }
}
