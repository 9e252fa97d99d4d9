/*
 * Accumulates login options in a private Bundle through chained setters, and build hands out a
 * copy. Options that are never set are simply absent from the result.
 */
package auth;

import android.os.Bundle;

import authenticator.LoginParams;
import authenticator.LoginState;

/**
 * Builds the options of a member login request (read back by authenticator.LoginParams).
 */
public class LoginRequestBuilder {
    private final Bundle request = new Bundle();

    public LoginRequestBuilder setMode(LoginState.LoginMode mode) {
        // Stores the enum's name, so renaming a LoginMode constant changes the value that is sent.
        request.putString(LoginParams.KEY_MODE, mode.name());
        return this;
    }

    public LoginRequestBuilder setAppId(String appId) {
        request.putString(LoginParams.KEY_APP_ID, appId);
        return this;
    }

    public LoginRequestBuilder setTerminalId(String terminalId) {
        request.putString(LoginParams.KEY_TERMINAL_ID, terminalId);
        return this;
    }

    public LoginRequestBuilder setSkipTerms(boolean skipTerms) {
        request.putBoolean(LoginParams.KEY_SKIP_TERMS, skipTerms);
        return this;
    }

    public LoginRequestBuilder setCancelable(boolean cancelable) {
        request.putBoolean(LoginParams.KEY_CANCELABLE, cancelable);
        return this;
    }

    public Bundle build() {
        // Returns a copy, so later setter calls do not change a Bundle already handed out and the
        // builder can be reused.
        return new Bundle(request);
    }
}
