/*
 * Lets the system's account manager add a member account by returning an intent for
 * CocoroIDLoginActivity instead of a finished account. Every other authenticator operation throws.
 * The context given at construction is used only to build that intent. The response object travels
 * inside the intent, so the login screen can complete the request.
 */
package authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import jp.co.welrirel.android.cocoroapp.cocoromembers.cocoroid.CocoroIDLoginActivity;

/**
 * The member account's authenticator: adding an account opens the member login screen, which
 * answers the request itself when it closes.
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator {
    private final Context context;

    public AccountAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                             String authTokenType, String[] requiredFeatures, Bundle options) {
        // The caller's options become extras of the login intent, so the login screen receives
        // whatever the caller passed. A null options bundle adds nothing.
        Intent intent = new Intent(context, CocoroIDLoginActivity.class);
        if (options != null) {
            intent.putExtras(options);
        }
        // This is put after the options so that an option under the same key cannot replace the
        // response, which the login screen needs to report its result.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle result = new Bundle();
        // A result holding KEY_INTENT tells the account manager to start that activity rather than
        // treat the account as added.
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        // Only adding accounts is supported. Editing, confirming credentials, tokens, token
        // labels, credential updates and feature checks all throw UnsupportedOperationException to
        // the caller.
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                               String authTokenType, Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
                                    String authTokenType, Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        throw new UnsupportedOperationException();
    }
}
