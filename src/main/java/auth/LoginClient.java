/*
 * Starts a member login by asking AccountManager to add an account of the app's type. The
 * authenticator for that type runs the login UI from the given activity, and its result Bundle or
 * failure is forwarded to a LoginCallback. Options such as those from LoginRequestBuilder travel
 * as the request Bundle.
 */
package auth;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import resources.AppStrings;

/**
 * Runs a member login through the account manager: the member account's authenticator shows
 * the login screen, and its result (member_no, tempAccessToken, ...) comes back to the callback.
 */
public class LoginClient {

    public interface LoginCallback {
        void onSuccess(Bundle result);

        /** OperationCanceledException when the user closed the login, IOException or
         *  AuthenticatorException when it failed. */
        void onError(Exception e);
    }

    private final Context context;

    /**
     * The context is used to look up AccountManager and the account-type string on every login.
     */
    public LoginClient(Context context) {
        this.context = context;
    }

    public void login(Activity activity, Bundle request, final LoginCallback callback) {
        // authTokenType and requiredFeatures are null, and request goes as the add-account
        // options. Passing the activity lets the authenticator's screen be started directly, and a
        // null Handler means the callback runs on the main thread.
        AccountManager.get(context).addAccount(context.getString(AppStrings.ACCOUNT_TYPE), null, null,
                request, activity, new AccountManagerCallback<Bundle>() {
                    @Override
                    public void run(AccountManagerFuture<Bundle> future) {
                        try {
                            // By the time run is called, the future is done, so getResult does not
                            // wait. Every exception it throws, including cancellation, goes to
                            // onError.
                            callback.onSuccess(future.getResult());
                        } catch (Exception e) {
                            callback.onError(e);
                        }
                    }
                }, null);
    }
}
