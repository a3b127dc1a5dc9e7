package com.google.androzd.youtube.core.player;

import android.content.Context;
import android.os.Handler;
import android.widget.RelativeLayout;

import com.google.androzd.youtube.core.model.Stream;

/** SKELETON: the video surface and its MediaPlayer. */
public class YouTubePlayer extends RelativeLayout {
    public YouTubePlayer(Context context) {
        super(context);
    }

    public void addListener(Handler listener) {
    }

    public void loadVideo(Stream stream) {
    }

    public void loadVideo(Stream stream, int startMs) {
    }

    public void playVideo() {
    }

    public void pauseVideo() {
    }

    public void stopVideo() {
    }

    public boolean isPlaying() {
        return false;
    }

    public void seekTo(int ms) {
    }

    public int getCurrentPosition() {
        return 0;
    }

    public void release() {
    }
}
