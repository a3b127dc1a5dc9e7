package com.google.androzd.youtube.core.model;

import android.net.Uri;

import java.util.List;

/**
 * The caption lines of one track, ordered by start time.
 */
public final class Subtitle {

    /**
     * A caption track of a video.
     */
    public static final class Track {
        public final String languageCode;
        public final String title;
        public final Uri uri;

        public Track(String languageCode, String title, Uri uri) {
            this.languageCode = languageCode;
            this.title = title;
            this.uri = uri;
        }
    }

    /**
     * A line shown from startMs until endMs.
     */
    public static final class Line {
        public final int startMs;
        public final int endMs;
        public final String text;

        public Line(int startMs, int endMs, String text) {
            this.startMs = startMs;
            this.endMs = endMs;
            this.text = text;
        }
    }

    private final List<Line> lines;

    public Subtitle(List<Line> lines) {
        this.lines = lines;
    }

    /**
     * The line shown at the given time, or null between and after lines.
     */
    public String getTextAt(int ms) {
        // The scan stops at the first line starting after ms, which is right only if lines are in
        // start order.
        for (Line line : lines) {
            if (ms < line.startMs) {
                return null;
            }
            if (ms < line.endMs) {
                return line.text;
            }
        }
        return null;
    }
}
