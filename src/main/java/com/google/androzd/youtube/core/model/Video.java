/*
 * Immutable model of one service video, filled in by the constructor and then only read. Most
 * fields are public, while movie, partner and the monetized countries are reached through query
 * methods. The constructor wraps the country set so that isMonetized can look countries up in it.
 */
package com.google.androzd.youtube.core.model;

import com.google.androzd.youtube.R;

import java.util.Collections;
import java.util.Set;

/**
 * A video entry of the service.
 */
public final class Video {

    /**
     * Whether the video can be played; the others carry the string that explains why not.
     */
    public enum State {
        /**
         * PLAYABLE has nothing to explain, so it carries 0 where the others carry a string
         * resource id.
         */
        PLAYABLE(0),
        PROCESSING(R.string.video_processing),
        REJECTED(R.string.video_rejected);

        public final int explanationId;

        State(int explanationId) {
            this.explanationId = explanationId;
        }
    }

    public final String id;
    public final String title;
    public final String owner;
    /** Length in seconds. */
    public final int duration;
    public final boolean claimed;
    public final boolean is3d;
    public final boolean adultContent;
    public final State state;
    private final boolean movie;
    private final boolean partner;
    private final Set<String> monetizedCountries;

    public Video(String id, String title, String owner, int duration, boolean claimed, boolean is3d,
            boolean adultContent, State state, boolean movie, boolean partner,
            Set<String> monetizedCountries) {
        this.id = id;
        this.title = title;
        this.owner = owner;
        this.duration = duration;
        this.claimed = claimed;
        this.is3d = is3d;
        this.adultContent = adultContent;
        this.state = state;
        this.movie = movie;
        this.partner = partner;
        // The set is wrapped in an unmodifiable view, not copied: callers can't change it through
        // this object, but later changes to the passed set still show. A null set fails here.
        this.monetizedCountries = Collections.unmodifiableSet(monetizedCountries);
    }

    /** Only partners' videos may have a branded player. */
    public boolean couldHaveBranding() {
        return partner;
    }

    public boolean isMonetized(String country) {
        // Matching is exact, so with {"US"} stored, isMonetized("us") is false.
        return monetizedCountries.contains(country);
    }

    public boolean isMovie() {
        return movie;
    }

    @Override
    public String toString() {
        // Only id, title and state are printed, e.g. "Video[abc, Some title, PROCESSING]".
        return "Video[" + id + ", " + title + ", " + state + "]";
    }
}
