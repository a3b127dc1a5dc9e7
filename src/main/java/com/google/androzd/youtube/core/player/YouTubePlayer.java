package com.google.androzd.youtube.core.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import com.google.androzd.youtube.core.L;
import com.google.androzd.youtube.core.model.Stream;

import java.util.ArrayList;
import java.util.List;

/**
 * The video surface and its MediaPlayer; overlays add themselves as children. Every listener
 * handler gets a message per event: 1 started after prepare, 2 playing, 3 paused, 4 stopped,
 * 5 time update (arg1 position ms, arg2 buffered percent, obj total ms), 6 loading started,
 * 7 loading finished, 8 ended, 9 error (arg1 what, arg2 extra, obj the exception or null).
 */
public class YouTubePlayer extends RelativeLayout implements SurfaceHolder.Callback,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnInfoListener {
    /**
     * While playing, listeners get a time update once a second.
     */
    private static final int TIME_UPDATE_MS = 1000;

    private final List<Handler> listeners = new ArrayList<Handler>();
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final Runnable timeUpdate = new Runnable() {
        public void run() {
            sendTime();
            postDelayed(this, TIME_UPDATE_MS);
        }
    };
    /** The loaded stream's URI, null while nothing is loaded. */
    private Uri uri;
    private boolean prepared;
    private int startMs;
    private int bufferedPercent;
    /** Where the last stopped stream was, so loading it again without a position resumes. */
    private Uri stoppedUri;
    private int stoppedMs;

    public YouTubePlayer(Context context) {
        super(context);
        SurfaceView surface = new SurfaceView(context);
        surface.getHolder().addCallback(this);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.addRule(CENTER_IN_PARENT);
        addView(surface, params);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnInfoListener(this);
    }

    public void addListener(Handler listener) {
        listeners.add(listener);
    }

    private void send(int what, int arg1, int arg2, Object obj) {
        for (Handler listener : listeners) {
            // Each handler gets its own Message, since one message cannot be queued on two
            // handlers.
            listener.sendMessage(Message.obtain(listener, what, arg1, arg2, obj));
        }
    }

    private void sendTime() {
        send(5, mediaPlayer.getCurrentPosition(), bufferedPercent, mediaPlayer.getDuration());
    }

    /** Loads the stream at the position it was stopped at, if it was the last one stopped. */
    public void loadVideo(Stream stream) {
        // Any other stream, or none stopped yet, starts at 0.
        loadVideo(stream, stream.uri.equals(stoppedUri) ? stoppedMs : 0);
    }

    /** Stops what plays, then prepares the stream asynchronously and starts it at startMs. */
    public void loadVideo(Stream stream, int startMs) {
        L.v(stream + " at " + startMs);
        // Stopping first saves the old stream's position into stoppedUri and stoppedMs before uri
        // is replaced.
        stopVideo();
        // Set before preparing, since getCurrentPosition returns it until the stream is prepared.
        this.startMs = startMs;
        bufferedPercent = 0;
        uri = stream.uri;
        // Every loading-started (6) is paired with a loading-finished (7), even when setting the
        // source fails.
        send(6, 0, 0, null);
        try {
            mediaPlayer.setDataSource(uri.toString());
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            L.e(e);
            // Cleared, so a later stopVideo neither remembers this stream nor sends stopped.
            uri = null;
            mediaPlayer.reset();
            send(7, 0, 0, null);
            // A failure to set the source is reported as an unknown IO error with the exception in
            // obj; player errors carry null.
            send(9, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO, e);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        send(7, 0, 0, null);
        // 0 plays from the beginning without a seek.
        if (startMs > 0) {
            mediaPlayer.seekTo(startMs);
        }
        mediaPlayer.start();
        // Started (1) is sent only after prepare; playVideo sends playing (2) alone.
        send(1, 0, 0, null);
        send(2, 0, 0, null);
        timeUpdate.run();
    }

    public void playVideo() {
        if (prepared && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            send(2, 0, 0, null);
            timeUpdate.run();
        }
    }

    public void pauseVideo() {
        if (isPlaying()) {
            mediaPlayer.pause();
            removeCallbacks(timeUpdate);
            send(3, 0, 0, null);
        }
    }

    /** Stops and unloads the stream, remembering where it was unless it had ended. */
    public void stopVideo() {
        if (uri != null) {
            stoppedUri = uri;
            // A stream at or past its end, or not yet prepared, is remembered at 0. Stopped at
            // 30,000 of 60,000 ms, it resumes at 30,000.
            stoppedMs = prepared && getCurrentPosition() < mediaPlayer.getDuration()
                    ? getCurrentPosition() : 0;
            unload();
            send(4, 0, 0, null);
        }
    }

    private void unload() {
        removeCallbacks(timeUpdate);
        // reset returns the MediaPlayer to idle, so setDataSource may be called again.
        mediaPlayer.reset();
        uri = null;
        prepared = false;
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    public void seekTo(int ms) {
        if (prepared) {
            mediaPlayer.seekTo(ms);
            sendTime();
        }
    }

    /** The playing position, or the start position while the stream is loading. */
    public int getCurrentPosition() {
        // While loading, the requested start, so a seek bar shows where playback will begin.
        return prepared ? mediaPlayer.getCurrentPosition() : startMs;
    }

    public void release() {
        unload();
        // Unloading first stops the time updates; after release the player cannot be used again.
        mediaPlayer.release();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        removeCallbacks(timeUpdate);
        sendTime();
        send(8, 0, 0, null);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        L.w("media error " + what + " " + extra);
        // Unloading clears uri, so a following stopVideo records nothing and sends no stopped.
        unload();
        send(7, 0, 0, null);
        send(9, what, extra, null);
        // True marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        bufferedPercent = percent;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            send(6, 0, 0, null);
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            send(7, 0, 0, null);
        }
        return false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The display follows the surface's lifetime and is detached when the surface is
        // destroyed.
        mediaPlayer.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mediaPlayer.setDisplay(null);
    }
}
