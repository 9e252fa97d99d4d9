/*
 * Names the kinds of member login request and the mode used when a request names none.
 * LoginParams.getMode turns the stored text back into one of these constants by its exact name.
 */
package authenticator;

/**
 * What a member login request asks for.
 */
public class LoginState {

    public enum LoginMode {
        /** Sign in, showing the login screen when not signed in yet. */
        LOGIN,
        /** Sign out. */
        LOGOUT,
        /** Show the signed-in account, with sign-out. */
        ACCOUNT,
        /** Sign out and sign in with another account. */
        CHANGE_ACCOUNT,
        /** Only report whether a member is signed in. */
        CHECK
    }

    /** The mode of a request that names none. */
    public static final LoginMode defaultMode = LoginMode.LOGIN;
}
