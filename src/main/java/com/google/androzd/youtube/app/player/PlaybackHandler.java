package com.google.androzd.youtube.app.player;

import android.os.Handler;
import android.os.Message;

/**
 * A handler that receives asynchronous player events.
 */
class PlaybackHandler extends Handler {
    final Director director;
    private boolean started;

    /**
     * @param director {@link Director} that will handle player events.
     */
    PlaybackHandler(Director director) {
        super();
        this.director = director;
    }

    /**
     * Screen keep-on is updated for every message, even those ignored below.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
            case 2:
                director.player.setKeepScreenOn(true);
                break;
            case 3:
            case 4:
            case 8:
            case 9:
                director.player.setKeepScreenOn(false); // Allow screen to dim
                break;
        }

        // Ignore events until playback has started.
        if (!started) {
            switch (msg.what) {
                case 1:
                case 2:
                    started = true; // We are past pre-start
                    break;
                default:
                    return;
            }
        } else {
            switch (msg.what) {
                case 4:
                case 8:
                case 9:
                    started = false; // We are past end
                    break;
            }
        }

        // While an ad plays, codes 4, 8 and 9 all end it, and only code 4 passes true; for a video
        // only code 8 counts as the end.
        if (director.playingAd) {
            switch (msg.what) {
                case 4:
                case 8:
                case 9:
                    director.onAdEnded(msg.what == 4);
                    break;
            }
        } else {
            switch (msg.what) {
                case 8:
                    director.onVideoEnded();
                    break;
            }
        }
    }
}
