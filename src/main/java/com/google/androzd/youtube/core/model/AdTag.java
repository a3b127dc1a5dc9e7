package com.google.androzd.youtube.core.model;

import android.net.Uri;

/**
 * The ad server's answer for a video: where its VAST ad is, or null when it gets no ad.
 */
public final class AdTag {
    public final Uri vastUri;

    /**
     * Null when the body is blank or has no "vast" field.
     */
    public AdTag(Uri vastUri) {
        this.vastUri = vastUri;
    }
}
