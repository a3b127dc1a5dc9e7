package com.google.androzd.youtube.app.player;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;

import com.google.androzd.youtube.core.async.Requester;
import com.google.androzd.youtube.core.async.UserAuthorizer;

/** SKELETON: checks the user's age before adult content plays. */
public class AdultContentHelper {
    public AdultContentHelper(Activity activity, Director director, SharedPreferences preferences,
            UserAuthorizer userAuthorizer, Requester myProfileRequester) {
    }

    public void init() {
    }

    public Dialog onCreateDialog(int id) {
        return null;
    }
}
