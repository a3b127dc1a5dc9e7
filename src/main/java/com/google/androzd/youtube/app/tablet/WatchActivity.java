package com.google.androzd.youtube.app.tablet;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.androzd.youtube.core.tablet.ControllerActivity;

/** SKELETON: the watch screen, playing a video or a playlist. */
public class WatchActivity extends ControllerActivity {
    public static final String EXTRA_VIDEO_ID = "video_id";
    public static final String EXTRA_PLAYLIST_URI = "playlist_uri";
    public static final String EXTRA_AUTHENTICATE = "authenticate";

    public static Intent createIntent(Context context, String videoId) {
        return new Intent(context, WatchActivity.class).putExtra(EXTRA_VIDEO_ID, videoId);
    }

    public static Intent createPlaylistIntent(Context context, Uri playlistUri,
            boolean authenticate) {
        return new Intent(context, WatchActivity.class)
                .putExtra(EXTRA_PLAYLIST_URI, playlistUri.toString())
                .putExtra(EXTRA_AUTHENTICATE, authenticate);
    }
}
