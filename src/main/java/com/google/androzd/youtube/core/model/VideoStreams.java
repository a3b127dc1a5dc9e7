package com.google.androzd.youtube.core.model;

/**
 * The high and low quality streams of a video; either may be null.
 */
public final class VideoStreams {
    /**
     * Either stream may be null, so check each before use; a caller wanting hi falls back to lo.
     */
    public final Stream hi;
    public final Stream lo;
    public final boolean supportsQualityToggle;

    public VideoStreams(Stream hi, Stream lo, boolean supportsQualityToggle) {
        this.hi = hi;
        this.lo = lo;
        this.supportsQualityToggle = supportsQualityToggle;
    }
}
