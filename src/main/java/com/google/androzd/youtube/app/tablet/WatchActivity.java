/*
 * Starts the watch screen for either one video or a playlist and hosts a single WatchController,
 * passing it the intent's extras as its arguments.
 */
package com.google.androzd.youtube.app.tablet;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.androzd.youtube.app.Navigation;
import com.google.androzd.youtube.app.YouTubeApplication;
import com.google.androzd.youtube.core.tablet.ControllerActivity;

/**
 * The watch screen, playing a video or a playlist through its one WatchController.
 */
public class WatchActivity extends ControllerActivity {
    /**
     * These keys are shared with WatchController, which reads them from its arguments.
     */
    public static final String EXTRA_VIDEO_ID = "video_id";
    public static final String EXTRA_PLAYLIST_URI = "playlist_uri";
    public static final String EXTRA_AUTHENTICATE = "authenticate";

    WatchController controller;

    public static Intent createIntent(Context context, String videoId) {
        return new Intent(context, WatchActivity.class).putExtra(EXTRA_VIDEO_ID, videoId);
    }

    /**
     * The URI travels as a string. WatchController reads authenticate with false as its default,
     * and a playlist URI wins over a video ID when both are present.
     */
    public static Intent createPlaylistIntent(Context context, Uri playlistUri,
            boolean authenticate) {
        return new Intent(context, WatchActivity.class)
                .putExtra(EXTRA_PLAYLIST_URI, playlistUri.toString())
                .putExtra(EXTRA_AUTHENTICATE, authenticate);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title stays beside the controller's search box.
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
        // The extras carry either the video ID or the playlist extras, and the controller chooses
        // between them by whether the playlist URI is present.
        controller = new WatchController((YouTubeApplication) getApplication(), this,
                new Navigation(this), getIntent().getExtras());
        addController(controller, savedInstanceState);
    }
}
