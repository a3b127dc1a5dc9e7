package com.google.androzd.youtube.core.async;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;

import com.google.androzd.youtube.core.model.UserAuth;

/** SKELETON: signs the user in with a device account. */
public class UserAuthorizer {
    private final SharedPreferences preferences;

    public UserAuthorizer(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public void authenticate(Activity activity, Authenticatee authenticatee) {
    }

    public Dialog onCreateDialog(Activity activity) {
        return null;
    }

    /** Told the outcome of authenticate. */
    public interface Authenticatee {
        void onAuthenticated(UserAuth userAuth);

        void onAuthenticationError(Exception e);

        void onNotAuthenticated();
    }
}
