/*
 * Runs one-time start-up of four modules with the given context, guarded by an instance flag so
 * that calls after the first return without doing anything.
 */
package app.init;

import android.content.Context;

import internal.CfHandler;
import internal.F1Handler;
import internal.ApiUtils;
import java.util.Objects;

import util.ContextSetup;

/**
 * 各種モジュールの初期化を司るクラス。
 * 二重初期化を防ぐため {@link #initialized} フラグを持ちます。
 */
public class SdkInitializer {

    private boolean initialized;

    private void checkContext(Context context) {
        Objects.requireNonNull(context, "Application Context cannot be null");
    }

    /**
     * 各種モジュールを初期化。既初期化済みの場合は何もしない。
     */
    void initialize(Context context) {
        checkContext(context);

        if (isInitialized()) {
            return;
        }
        // The flag is set before any module runs, so a repeated call returns early even if one of
        // the module inits below threw on the first attempt.
        setInitialized(true);

        F1Handler.getInstance().init(context);
        ApiUtils.getInstance().init(context);
        ContextSetup.init(context);
        CfHandler.getInstance().init(context);
    }

    void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    boolean isInitialized() {
        return initialized;
    }
}
