/*
 * Runs UserAuthorizer against a Robolectric activity and the shadow AccountManager, with the test
 * itself as the Authenticatee, so each callback leaves a short outcome string. authenticate()
 * clears the outcome, starts authentication and drains the main looper, so a null result means the
 * authorizer is still waiting on the account dialog. The Host activity hands its managed dialogs
 * to the authorizer, and that is how the account list reaches ShadowAlertDialog.
 */
package com.google.androzd.youtube.core.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.androzd.youtube.core.model.UserAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.IntFunction;

@RunWith(RobolectricTestRunner.class)
public class UserAuthorizerTest implements UserAuthorizer.Authenticatee {
    /** An activity that routes its managed dialogs to the test's choice. */
    public static class Host extends Activity {
        /**
         * setUp sets this before any dialog is asked for; left null, onCreateDialog would throw a
         * NullPointerException.
         */
        public IntFunction<Dialog> dialogs;

        @Override
        protected Dialog onCreateDialog(int id) {
            return dialogs.apply(id);
        }
    }

    private Host host;
    private SharedPreferences preferences;
    private UserAuthorizer authorizer;
    private AccountManager accounts;
    private String outcome;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Host.class).setup().get();
        preferences = host.getSharedPreferences("youtube", 0);
        authorizer = new UserAuthorizer(preferences);
        // The dialog id is ignored, so every managed dialog comes from the authorizer.
        host.dialogs = id -> authorizer.onCreateDialog(host);
        accounts = AccountManager.get(host.getApplication());
    }

    private String authenticate() {
        // Cleared first, so an outcome left from an earlier call cannot pass for this one.
        outcome = null;
        authorizer.authenticate(host, this);
        shadowOf(Looper.getMainLooper()).idle();
        return outcome;
    }

    @Test
    public void noAccountsOrCancelledChoiceIsNotAuthenticated() {
        // With no accounts, the authorizer reports not authenticated without showing a dialog.
        assertEquals("none", authenticate());
        shadowOf(accounts).addAccount(new Account("alice@example.com", "com.google"));
        // Even a single account is not picked for the user: the call waits on the dialog.
        assertNull(authenticate());
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("none", outcome);
        // A cancelled choice stores no account.
        assertNull(preferences.getString("user_account", null));
    }

    @Test
    public void chosenAccountIsStoredAndItsTokenUsed() {
        Account alice = new Account("alice@example.com", "com.google");
        shadowOf(accounts).addAccount(alice);
        shadowOf(accounts).addAccount(new Account("bob@example.com", "com.google"));
        // Only the first account has a "youtube" token, so the second one can be used for the
        // error path.
        accounts.setAuthToken(alice, "youtube", "alice-token");
        assertNull(authenticate());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("alice@example.com alice-token", outcome);
        assertEquals("alice@example.com", preferences.getString("user_account", null));
        // The stored account is used again with no dialog; one without a token is an error.
        assertEquals("alice@example.com alice-token", authenticate());
        preferences.edit().putString("user_account", "bob@example.com").apply();
        // The stored account that has no token reports an error, with no dialog to wait for.
        assertEquals("error", authenticate());
    }

    @Override
    public void onAuthenticated(UserAuth userAuth) {
        // The account and its token are joined by one space, so one string check covers both.
        outcome = userAuth.account + " " + userAuth.authToken;
    }

    @Override
    public void onAuthenticationError(Exception e) {
        outcome = "error";
    }

    @Override
    public void onNotAuthenticated() {
        outcome = "none";
    }
}
