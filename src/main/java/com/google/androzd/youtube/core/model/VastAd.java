/*
 * An immutable set of URIs for one linear ad: the stream to play, plus the URIs to ping on
 * impression, on click and as playback progresses; any of them may be null. Instances come only
 * from its Builder, whose public fields VastParser fills, and buildUpon copies every field back
 * into a new Builder so that a changed copy can be made.
 */
package com.google.androzd.youtube.core.model;

import android.net.Uri;

/**
 * A linear VAST 2 ad: its media and the URIs to ping as it plays.
 */
public final class VastAd {
    public final Uri streamUri;
    public final Uri clickthroughUri;
    public final Uri clickthroughPingUri;
    public final Uri impressionUri;
    public final Uri firstQuartilePingUri;
    public final Uri midpointPingUri;
    public final Uri thirdQuartilePingUri;
    public final Uri completePingUri;
    public final Uri closePingUri;

    /**
     * Private, so an instance exists only through Builder.build, which copies the builder's values
     * at that moment; later changes to the builder do not reach the ad.
     */
    private VastAd(Builder b) {
        streamUri = b.streamUri;
        clickthroughUri = b.clickthroughUri;
        clickthroughPingUri = b.clickthroughPingUri;
        impressionUri = b.impressionUri;
        firstQuartilePingUri = b.firstQuartilePingUri;
        midpointPingUri = b.midpointPingUri;
        thirdQuartilePingUri = b.thirdQuartilePingUri;
        completePingUri = b.completePingUri;
        closePingUri = b.closePingUri;
    }

    public Builder buildUpon() {
        Builder b = new Builder();
        b.streamUri = streamUri;
        b.clickthroughUri = clickthroughUri;
        b.clickthroughPingUri = clickthroughPingUri;
        b.impressionUri = impressionUri;
        b.firstQuartilePingUri = firstQuartilePingUri;
        b.midpointPingUri = midpointPingUri;
        b.thirdQuartilePingUri = thirdQuartilePingUri;
        b.completePingUri = completePingUri;
        b.closePingUri = closePingUri;
        return b;
    }

    @Override
    public String toString() {
        return "VastAd[" + streamUri + ", " + clickthroughUri + "]";
    }

    /**
     * Collects the ad's URIs; public fields are set directly by the parser.
     */
    public static final class Builder implements ModelBuilder<VastAd> {
        /**
         * Every field starts null, and build checks none of them, so an ad can be built without a
         * stream URI.
         */
        public Uri streamUri;
        public Uri clickthroughUri;
        public Uri clickthroughPingUri;
        public Uri impressionUri;
        public Uri firstQuartilePingUri;
        public Uri midpointPingUri;
        public Uri thirdQuartilePingUri;
        public Uri completePingUri;
        public Uri closePingUri;

        @Override
        public VastAd build() {
            return new VastAd(this);
        }
    }
}
