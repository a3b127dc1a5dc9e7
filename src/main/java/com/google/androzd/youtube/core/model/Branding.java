package com.google.androzd.youtube.core.model;

import android.net.Uri;

/**
 * A partner's branding of the watch screen: the player logo and a featured playlist (may be null).
 */
public final class Branding {
    public final boolean showPlayerLogo;
    /**
     * Null when the partner features no playlist; then only related videos are listed.
     */
    public final Uri featuredPlaylistUri;

    public Branding(boolean showPlayerLogo, Uri featuredPlaylistUri) {
        this.showPlayerLogo = showPlayerLogo;
        this.featuredPlaylistUri = featuredPlaylistUri;
    }
}
