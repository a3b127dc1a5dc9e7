/*
 * Gates playback of adult content on the viewer's age. init checks for a saved account and either
 * authenticates through the UserAuthorizer or asks the user to sign in. A successful sign-in
 * fetches the profile, and its age decides between Director.startVideo and a refusal. Failures and
 * refusals appear as numbered dialogs built by onCreateDialog, whose buttons either retry the step
 * that failed or finish the activity.
 */
package com.google.androzd.youtube.app.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;

import com.google.androzd.youtube.R;
import com.google.androzd.youtube.core.L;
import com.google.androzd.youtube.core.async.ActivityCallback;
import com.google.androzd.youtube.core.async.Callback;
import com.google.androzd.youtube.core.async.GDataRequest;
import com.google.androzd.youtube.core.async.GDataRequests;
import com.google.androzd.youtube.core.async.Requester;
import com.google.androzd.youtube.core.async.UserAuthorizer;
import com.google.androzd.youtube.core.model.UserAuth;
import com.google.androzd.youtube.core.model.UserProfile;

/**
 * Lets adult content play only for a signed-in user whose profile is 18 or over; otherwise shows
 * dialog 4 (sign in), 5 (the age could not be checked) or 6 (not allowed).
 */
public class AdultContentHelper implements UserAuthorizer.Authenticatee,
        Callback<GDataRequest, UserProfile> {
    private static final int MIN_AGE = 18;

    private final Activity activity;
    private final Director director;
    private final SharedPreferences preferences;
    private final UserAuthorizer userAuthorizer;
    private final Requester<GDataRequest, UserProfile> myProfileRequester;

    public AdultContentHelper(Activity activity, Director director, SharedPreferences preferences,
            UserAuthorizer userAuthorizer,
            Requester<GDataRequest, UserProfile> myProfileRequester) {
        this.activity = activity;
        this.director = director;
        this.preferences = preferences;
        this.userAuthorizer = userAuthorizer;
        this.myProfileRequester = myProfileRequester;
    }

    /** A signed-in user is checked at once; anyone else is asked to sign in first. */
    public void init() {
        // An account name saved under user_account means the user has signed in before.
        if (preferences.getString("user_account", null) != null) {
            userAuthorizer.authenticate(activity, this);
        } else {
            activity.showDialog(4);
        }
    }

    @Override
    public void onAuthenticated(UserAuth userAuth) {
        // The ActivityCallback wraps this helper, so the profile answer arrives in onResponse or
        // onError below.
        myProfileRequester.request(GDataRequests.getMyProfileRequest(userAuth),
                new ActivityCallback<>(activity, this));
    }

    @Override
    public void onAuthenticationError(Exception e) {
        L.e("could not sign in to check the age", e);
        activity.showDialog(5);
    }

    @Override
    public void onNotAuthenticated() {
        // Declining to sign in leaves the screen without showing any dialog.
        activity.finish();
    }

    @Override
    public void onResponse(GDataRequest request, UserProfile profile) {
        // The limit is inclusive: an age of 18 passes as 18 >= 18 and starts the video, while 17
        // shows dialog 6.
        if (profile.age >= MIN_AGE) {
            director.startVideo();
        } else {
            activity.showDialog(6);
        }
    }

    @Override
    public void onError(GDataRequest request, Exception exception) {
        L.e("could not load the profile", exception);
        activity.showDialog(5);
    }

    /** Each dialog's cancel leaves the screen, as its leave button does. */
    public Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setOnCancelListener(dialog -> activity.finish());
        switch (id) {
            case 4:
                // The sign-in button starts authentication again with this helper as the
                // Authenticatee, the same call init makes for a saved account.
                builder.setMessage(R.string.adult_sign_in)
                        .setPositiveButton(R.string.adult_sign_in_button,
                                (dialog, which) -> userAuthorizer.authenticate(activity, this));
                break;
            case 5:
                // Retry reruns init, so the saved account is checked again before a new sign-in
                // and profile request.
                builder.setMessage(R.string.adult_confirm)
                        .setPositiveButton(R.string.retry, (dialog, which) -> init());
                break;
            // Any id other than 4 or 5, including 6, gets only the refusal message and the leave
            // button.
            default:
                builder.setMessage(R.string.adult_not_allowed);
                break;
        }
        return builder.setNegativeButton(R.string.leave, (dialog, which) -> activity.finish())
                .create();
    }
}
