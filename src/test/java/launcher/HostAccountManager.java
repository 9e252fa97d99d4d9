/*
 * Replaces AccountManager.addAccount inside Robolectric so that the app's own authenticator runs.
 * addAccount finds the app's authenticator service through the authenticator intent, builds and
 * binds it, and calls its addAccount with a Result's response; the Result is returned at once as
 * the caller's future. When the authenticator answers with an intent, the response starts that
 * screen from the caller's activity, and Host's step then runs it like any other start. A plain
 * bundle or an error completes the future once, and the callback then runs on the given handler or
 * on the main looper.
 */
package launcher;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import static org.robolectric.Shadows.shadowOf;

/**
 * The platform's account manager service, the part of the host Robolectric leaves out: adding an
 * account binds the app's authenticator service, asks it to add the account, starts the screen
 * it answers with from the caller's activity, and hands the caller the result that screen
 * reports when it closes.
 */
@Implements(AccountManager.class)
public class HostAccountManager {

    @Implementation
    protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType,
            String[] requiredFeatures, Bundle options, Activity activity,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        Application app = RuntimeEnvironment.getApplication();
        Result result = new Result(activity, callback, handler);
        try {
            // Only services in the app's own package are looked for, and the first match is used.
            Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
            List<ResolveInfo> services = app.getPackageManager().queryIntentServices(bind, 0);
            if (services.isEmpty()) {
                throw new AuthenticatorException("no authenticator for " + accountType);
            }
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(services.get(0).serviceInfo.name);
            // The service is only created, never started; onBind returns the binder the
            // authenticator exposes.
            Service service = Robolectric.buildService(type, bind).create().get();
            IBinder binder = service.onBind(bind);
            // ACCOUNT_MANAGER is granted first, so a check for that permission during the call
            // below passes.
            shadowOf(app).grantPermissions(android.Manifest.permission.ACCOUNT_MANAGER);
            // The binder comes from this process, so asInterface returns the local object and the
            // call below runs synchronously on this thread.
            IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(binder);
            // A null options bundle is passed as an empty one.
            authenticator.addAccount(result.response, accountType, authTokenType, requiredFeatures,
                    options == null ? new Bundle() : options);
        } catch (Exception e) {
            // Any failure, including a missing authenticator, completes the future with the error
            // instead of throwing here. getResult rethrows it, wrapping it in an
            // AuthenticatorException when it is none of the three declared types.
            result.fail(e);
        }
        return result;
    }

    /** The caller's future; the authenticator's screen completes it through response. */
    private static class Result implements AccountManagerFuture<Bundle> {
        private final Activity activity;
        private final AccountManagerCallback<Bundle> callback;
        private final Handler handler;
        /**
         * Counted down once, when the outcome is known; isDone and getResult read it.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        private Bundle bundle;
        private Exception error;

        final IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle value) {
                // An intent in the answer is a screen to show, started from the caller's activity.
                // With no intent, or with no activity to start it from, the bundle itself becomes
                // the result.
                Intent intent = value.getParcelable(AccountManager.KEY_INTENT);
                if (intent != null && activity != null) {
                    activity.startActivity(intent);
                } else {
                    finish(value, null);
                }
            }

            // Nothing to track: the future stays open until a result or an error arrives.
            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int code, String message) {
                // Error codes map to the exceptions getResult declares: canceled, network error,
                // and everything else.
                if (code == AccountManager.ERROR_CODE_CANCELED) {
                    finish(null, new OperationCanceledException(message));
                } else if (code == AccountManager.ERROR_CODE_NETWORK_ERROR) {
                    finish(null, new IOException(message));
                } else {
                    finish(null, new AuthenticatorException(message));
                }
            }
        };

        Result(Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
            this.activity = activity;
            this.callback = callback;
            this.handler = handler;
        }

        void fail(Exception e) {
            finish(null, e);
        }

        private synchronized void finish(Bundle value, Exception e) {
            // Only the first outcome counts; later calls are ignored, so a late error cannot
            // replace a result.
            if (done.getCount() == 0) {
                return;
            }
            bundle = value;
            error = e;
            done.countDown();
            if (callback != null) {
                // Without a handler, the callback is posted to the main looper, so it runs when
                // Host next steps that looper.
                Handler target = handler != null ? handler : new Handler(Looper.getMainLooper());
                target.post(() -> callback.run(this));
            }
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Cancelling is not supported: this always returns false and the future carries on.
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return done.getCount() == 0;
        }

        @Override
        public Bundle getResult() throws OperationCanceledException, IOException, AuthenticatorException {
            // Waits up to 30 seconds; a timeout or an interrupt comes out as
            // OperationCanceledException.
            return getResult(30, TimeUnit.SECONDS);
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit)
                throws OperationCanceledException, IOException, AuthenticatorException {
            try {
                if (!done.await(timeout, unit)) {
                    throw new OperationCanceledException("timed out");
                }
            } catch (InterruptedException e) {
                throw new OperationCanceledException(e);
            }
            if (error instanceof OperationCanceledException) throw (OperationCanceledException) error;
            if (error instanceof IOException) throw (IOException) error;
            if (error instanceof AuthenticatorException) throw (AuthenticatorException) error;
            if (error != null) throw new AuthenticatorException(error);
            return bundle;
        }
    }
}
