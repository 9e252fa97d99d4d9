/*
 * Android service that creates an AccountAuthenticator bound to this service in onCreate, and
 * returns that authenticator's binder from onBind for any intent.
 */
package jp.co.welrirel.android.cocoroapp.cocoromembers.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import authenticator.AccountAuthenticator;

/**
 * CocoroMembers認証用Service
 */
public class CocoroMembersAuthenticationService extends Service {

    private AccountAuthenticator helper;

    @Override
    public void onCreate() {
        super.onCreate();
        helper = new AccountAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return helper.getIBinder();
    }
}
