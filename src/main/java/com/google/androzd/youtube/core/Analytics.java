package com.google.androzd.youtube.core;

import com.google.androzd.youtube.core.model.Stream;
import com.google.androzd.youtube.core.model.Video;

/**
 * Records the user's actions and playback events; each event goes to the log as category,
 * action, label and value.
 */
public class Analytics {

    /**
     * Where a list of videos comes from.
     */
    public enum VideoCategory {
        SEARCH, RELATED
    }

    /**
     * An event with no label or value is recorded with a null label and value 0.
     */
    public void trackEvent(String action) {
        trackEvent(action, null, 0);
    }

    public void trackEvent(String action, String label) {
        trackEvent(action, label, 0);
    }

    public void trackEvent(String action, String label, int value) {
        record("UI", action, label, value);
    }

    public void trackPlaybackEvent(String action, Video video, Stream.Quality quality) {
        trackPlaybackEvent(action, video, quality, 0);
    }

    public void trackPlaybackEvent(String action, Video video, Stream.Quality quality, int value) {
        // The label is "id/quality", for example "abc/HIGH". A null video gives "null/HIGH", and a
        // null quality gives "abc/null".
        record("Playback", action, (video == null ? null : video.id) + "/" + quality, value);
    }

    /**
     * A subclass can override this to send events elsewhere; this one only writes a debug line.
     */
    protected void record(String category, String action, String label, int value) {
        L.d("analytics " + category + " " + action + " " + label + " " + value);
    }
}
