package com.google.androzd.youtube.core.player;

import android.app.Activity;
import android.content.SharedPreferences;

import com.google.androzd.youtube.core.async.Requester;
import com.google.androzd.youtube.core.model.Video;

/** SKELETON: captions on and off. */
public class SubtitleHelper {
    public SubtitleHelper(Activity activity, SharedPreferences preferences,
            SubtitleOverlay subtitleOverlay, ControllerOverlay controllerOverlay,
            Requester tracksRequester, Requester subtitleRequester) {
    }

    public void init(Video video) {
    }

    public void onButtonClick(String videoId) {
    }
}
