package com.google.androzd.youtube.core.player;

import android.content.SharedPreferences;
import android.net.Uri;

import com.google.androzd.youtube.core.async.Callback;
import com.google.androzd.youtube.core.async.GDataRequest;
import com.google.androzd.youtube.core.async.GDataRequests;
import com.google.androzd.youtube.core.async.Requester;
import com.google.androzd.youtube.core.model.AdTag;
import com.google.androzd.youtube.core.model.Stream;
import com.google.androzd.youtube.core.model.VastAd;
import com.google.androzd.youtube.core.model.Video;
import com.google.androzd.youtube.core.model.VideoStreams;
import com.google.androzd.youtube.core.utils.SystemClock;

/**
 * Finds the pre-roll ad of a video: its ad tag, then the VAST ad, whose media may be one of the
 * service's videos and is then resolved to that video's stream. Ads are spaced at least
 * {@link #AD_SPACING_MS} apart, counted from the end of the last one.
 */
public class AdHelper {
    /**
     * 5 * 60 * 1000 = 300,000 ms, that is five minutes.
     */
    static final long AD_SPACING_MS = 5 * 60 * 1000;
    private static final String KEY_LAST_AD = "last_ad_ended";

    private final SystemClock clock;
    private final SharedPreferences preferences;
    private final Requester<String, AdTag> adTagRequester;
    private final Requester<Uri, VastAd> vastAdRequester;
    private final Requester<GDataRequest, Video> videoRequester;
    private final Requester<GDataRequest, VideoStreams> streamsRequester;
    /**
     * volatile, so a change made on one thread is seen by response callbacks running on another.
     */
    private volatile boolean preferHQ;

    public AdHelper(SystemClock clock, SharedPreferences preferences,
            Requester<String, AdTag> adTagRequester, Requester<Uri, VastAd> vastAdRequester,
            Requester<GDataRequest, Video> videoRequester,
            Requester<GDataRequest, VideoStreams> streamsRequester) {
        this.clock = clock;
        this.preferences = preferences;
        this.adTagRequester = adTagRequester;
        this.vastAdRequester = vastAdRequester;
        this.videoRequester = videoRequester;
        this.streamsRequester = streamsRequester;
    }

    public void setPreferHQ(boolean preferHQ) {
        this.preferHQ = preferHQ;
    }

    /** Answers a null ad within the spacing or when there is no ad; any failed step is an error. */
    public void request(final String videoId, final Callback<String, VastAd> callback) {
        // With nothing saved, the default 0 makes the gap huge, so the first ad is never held
        // back. A clock set back before the saved time gives a negative gap, which also counts as
        // too soon.
        if (clock.currentTimeMillis() - preferences.getLong(KEY_LAST_AD, 0) < AD_SPACING_MS) {
            callback.onResponse(videoId, null);
            return;
        }
        adTagRequester.request(videoId, new Step<String, AdTag>(videoId, callback) {
            public void onResponse(String request, AdTag tag) {
                // A missing tag or VAST URI means there is no ad, answered as a null ad, not as an
                // error.
                if (tag == null || tag.vastUri == null) {
                    callback.onResponse(videoId, null);
                } else {
                    vastAdRequester.request(tag.vastUri, new Step<Uri, VastAd>(videoId, callback) {
                        public void onResponse(Uri request, VastAd ad) {
                            onVastAd(videoId, ad, callback);
                        }
                    });
                }
            }
        });
    }

    private void onVastAd(final String videoId, final VastAd ad,
            final Callback<String, VastAd> callback) {
        // A null ad, or one whose media is not a service watch page, is passed on as it is.
        String adVideoId = getVideoId(ad == null ? null : ad.streamUri);
        if (adVideoId == null) {
            callback.onResponse(videoId, ad);
            return;
        }
        videoRequester.request(GDataRequests.getVideoRequest(adVideoId),
                new Step<GDataRequest, Video>(videoId, callback) {
                    public void onResponse(GDataRequest request, Video video) {
                        // The streams are asked for by the id in the returned video.
                        streamsRequester.request(GDataRequests.getStreamsRequest(video.id),
                                new Step<GDataRequest, VideoStreams>(videoId, callback) {
                                    public void onResponse(GDataRequest r, VideoStreams streams) {
                                        // The HQ stream only when it is preferred and present;
                                        // otherwise lo, which may itself be null and leaves the ad
                                        // without a stream URI.
                                        Stream stream = preferHQ && streams.hi != null
                                                ? streams.hi : streams.lo;
                                        VastAd.Builder builder = ad.buildUpon();
                                        builder.streamUri = stream == null ? null : stream.uri;
                                        callback.onResponse(videoId, builder.build());
                                    }
                                });
                    }
                });
    }

    /** The id of a service video's watch page (http://www.youtube.com/watch?v=ID), else null. */
    static String getVideoId(Uri uri) {
        return uri != null && "www.youtube.com".equals(uri.getHost())
                && "/watch".equals(uri.getPath()) ? uri.getQueryParameter("v") : null;
    }

    /** Remembers when the last ad ended, so the next one waits for the spacing. */
    public void onAdEnded() {
        // The end time is saved, so the spacing counts from when the ad finished rather than when
        // it started.
        preferences.edit().putLong(KEY_LAST_AD, clock.currentTimeMillis()).apply();
    }

    /** A step of the chain: its failure is the whole request's. */
    private abstract static class Step<R, S> implements Callback<R, S> {
        private final String videoId;
        private final Callback<String, VastAd> callback;

        Step(String videoId, Callback<String, VastAd> callback) {
            this.videoId = videoId;
            this.callback = callback;
        }

        /**
         * Every step reports its error under the original video id, not under the step's own
         * request.
         */
        public void onError(R request, Exception exception) {
            callback.onError(videoId, exception);
        }
    }
}
