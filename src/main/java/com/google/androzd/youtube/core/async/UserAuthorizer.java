package com.google.androzd.youtube.core.async;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;

import com.google.androzd.youtube.R;
import com.google.androzd.youtube.core.L;
import com.google.androzd.youtube.core.model.UserAuth;

/**
 * Signs the user in with a device account: the stored one, else one chosen in dialog 7. The
 * accounts are the application's, whichever activity asks.
 */
public class UserAuthorizer {
    /**
     * Only accounts of this type are offered, and tokens are asked for this service type.
     */
    private static final String ACCOUNT_TYPE = "com.google";
    private static final String TOKEN_TYPE = "youtube";
    /**
     * Preference key for the chosen account name. Once it is stored, later sign-ins skip the
     * dialog.
     */
    private static final String KEY_ACCOUNT = "user_account";

    private final SharedPreferences preferences;
    /** Waits for the account chosen in dialog 7. */
    private Authenticatee pending;

    public UserAuthorizer(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * Answers at once when no account is stored and the device has none; otherwise after the
     * token arrives on the main thread.
     */
    public void authenticate(Activity activity, Authenticatee authenticatee) {
        // A stored account goes straight to the token request.
        String name = preferences.getString(KEY_ACCOUNT, null);
        if (name != null) {
            getToken(activity, name, authenticatee);
        } else if (accountManager(activity).getAccountsByType(ACCOUNT_TYPE).length == 0) {
            // Answered synchronously on the caller's thread.
            authenticatee.onNotAuthenticated();
        } else {
            // Only one sign-in waits at a time; another call before the choice replaces this one.
            pending = authenticatee;
            activity.showDialog(7);
        }
    }

    private static AccountManager accountManager(Activity activity) {
        // The application context keeps the AccountManager from holding on to the activity.
        return AccountManager.get(activity.getApplicationContext());
    }

    private void getToken(Activity activity, final String name, final Authenticatee authenticatee) {
        // The activity lets the account's authenticator show its own prompt. The null handler
        // makes AccountManager run the callback on the main thread.
        accountManager(activity).getAuthToken(new Account(name, ACCOUNT_TYPE), TOKEN_TYPE,
                null, activity, future -> {
                    String token;
                    try {
                        // getResult throws when the request is cancelled, the authenticator fails
                        // or I/O fails. Each case goes to onAuthenticationError.
                        token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                    } catch (Exception e) {
                        L.e("no token for " + name, e);
                        authenticatee.onAuthenticationError(e);
                        return;
                    }
                    // A result bundle without a token is an error as well.
                    if (token == null) {
                        authenticatee.onAuthenticationError(new Exception("no token for " + name));
                    } else {
                        authenticatee.onAuthenticated(new UserAuth(name, token));
                    }
                }, null);
    }

    /**
     * Dialog 7 lists the device's accounts; choosing one stores it and goes on, cancelling ends
     * the sign-in.
     */
    public Dialog onCreateDialog(final Activity activity) {
        // The accounts are read when the dialog is built. The index "which" refers to this order.
        final Account[] accounts = accountManager(activity).getAccountsByType(ACCOUNT_TYPE);
        String[] names = new String[accounts.length];
        for (int i = 0; i < accounts.length; i++) {
            names[i] = accounts[i].name;
        }
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.account_choose)
                .setItems(names, (dialog, which) -> {
                    // The choice is stored before the token is asked for, so it stays stored even
                    // if the token fails.
                    preferences.edit().putString(KEY_ACCOUNT, names[which]).apply();
                    getToken(activity, names[which], pending);
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel())
                .setOnCancelListener(dialog -> pending.onNotAuthenticated())
                .create();
    }

    /** Told the outcome of authenticate. */
    public interface Authenticatee {
        void onAuthenticated(UserAuth userAuth);

        void onAuthenticationError(Exception e);

        void onNotAuthenticated();
    }
}
