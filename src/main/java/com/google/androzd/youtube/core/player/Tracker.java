/*
 * Turns player messages into analytics events and HTTP pings for playback, ad progress and video
 * stats. newInstance runs it as a Handler on its own looper thread; reset, release and
 * pingClickthrough only post messages, so their work runs there in order with the player messages.
 * doReset loads the video, ad and quality, and handleMessage routes each player code either to ad
 * pings (impression, quartiles, complete, close, clickthrough) or, for the main video, to three
 * timed cvss pings and analytics events. trackVideoInit, trackVideoPrepare and trackPrepared
 * gather a request time and stream URI and send one stats ping with the load latency and inferred
 * format.
 */
package com.google.androzd.youtube.core.player;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.google.androzd.youtube.core.Analytics;
import com.google.androzd.youtube.core.L;
import com.google.androzd.youtube.core.async.Requester;
import com.google.androzd.youtube.core.model.Stream;
import com.google.androzd.youtube.core.model.VastAd;
import com.google.androzd.youtube.core.model.Video;
import com.google.androzd.youtube.core.utils.Preconditions;
import com.google.androzd.youtube.core.utils.Util;

import java.security.SecureRandom;
import java.util.Locale;

/**
 * Handles video tracking, e.g. replay statistics via cvss pings.
 */
public class Tracker extends Handler implements com.google.androzd.youtube.core.async.Callback<Uri, Void> {

    /**
     * Own codes start at 101, apart from the player codes handled in handleMessage.
     */
    private static final int MSG_RESET = 101;
    private static final int MSG_RELEASE = 102;
    private static final int MSG_PING_CLICKTHROUGH = 103;

    private static final Uri STATS_BASE_URI = Uri.parse("http://video.google.com/s");
    private static final Uri CVSS_BASE_URI = Uri.parse("http://s2.youtube.com/s?ns=yt");

    /**
     * Format tags inferITag accepts, tried in this order.
     */
    private static final String[] ITAG_CANDIDATES = {
            "17", "18", "22", "36", "61", "63"
    };

    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private final Requester<Uri, Void> pingRequester;
    private final Analytics analytics;

    private final String version;

    private Video video;
    /**
     * Random id shared by the cvss pings of one playback; renewed on reset of a claimed video and
     * when it ends.
     */
    String cvssPlaybackId;
    /**
     * Next cvss ping to send, from 1 to 3; above 3 nothing more is sent.
     */
    private int nextTrackingPoint;
    private boolean trackingPlayback;

    private Stream.Quality quality;
    /**
     * Last position in whole seconds, reported with stop and error events.
     */
    private int elapsed;

    private VastAd ad;
    /**
     * Lowest ad quartile not yet pinged; 5 also marks the close ping as sent.
     */
    private int nextQuartile;
    private boolean playingAd;

    private String vssPlaybackId;
    private long videoRequestTimestamp;
    private Uri videoStreamUri;

    public Tracker(Context context, Analytics analytics, Requester<Uri, Void> pingRequester) {
        this.analytics = Preconditions.checkNotNull(analytics);
        this.pingRequester = Preconditions.checkNotNull(pingRequester);

        // App version code and SDK level joined by an underscore, sent as the av parameter.
        this.version = Util.getAppVersionCode(context) + "_"
                + Build.VERSION.SDK_INT;
    }

    public void reset(Video video, VastAd ad, Stream.Quality quality) {
        // The arguments travel as one array so doReset runs on the handler's thread.
        sendMessage(obtainMessage(MSG_RESET, new Object[] {
                video, ad, quality
        }));
    }

    void doReset(Video video, VastAd ad, Stream.Quality quality) {
        this.video = video;
        this.quality = quality;

        // Only when video.claimed is true are cvss pings sent; otherwise id and tracking point are
        // left as they were. video must not be null.
        trackingPlayback = video.claimed;
        if (trackingPlayback) {
            doResetForReplay();
        }

        this.ad = ad;
        // An ad without a stream URI never sets playingAd, but message 1 still pings its
        // impression.
        playingAd = ad != null && ad.streamUri != null;

        nextQuartile = 1;
    }

    private void doResetForReplay() {
        cvssPlaybackId = newPlaybackId();
        nextTrackingPoint = 1;
    }

    public void release() {
        // When handled, this quits the looper and so ends the thread started by newInstance.
        sendEmptyMessage(MSG_RELEASE);
    }

    public void pingClickthrough() {
        sendEmptyMessage(MSG_PING_CLICKTHROUGH);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 4:
                // The main video gets a PlayStopped event with elapsed seconds; an ad gets its
                // close ping.
                if (!playingAd) {
                    analytics.trackPlaybackEvent("PlayStopped", video, quality, elapsed);
                } else {
                    ping(ad.closePingUri);
                }
                break;
            case 5:
                // arg1 carries the position in ms.
                final int currentTimeInMillis = msg.arg1;
                elapsed = currentTimeInMillis / 1000;

                if (playingAd) {
                    // For ads, obj carries the total length in ms as an Integer.
                    final int totalTimeInMillis = (Integer) msg.obj;
                    int currentQuartile = safeGetQuartile(currentTimeInMillis, totalTimeInMillis);

                    // Example: a 20000 ms ad at 11000 ms is quartile 2; with nextQuartile 1 the
                    // loop tries the midpoint URI, falls back to the first quartile only if the
                    // midpoint has none, then sets nextQuartile to 3, so skipped quartiles are not
                    // each pinged. Quartile 4 has no URI and falls back to the third.
                    if (currentQuartile >= nextQuartile) {
                        // Ping the latest reached quartile that has a ping uri, going back to nextQuartile
                        for (int i = currentQuartile; i >= nextQuartile; i--) {
                            final Uri pingUri = getQuartilePingUri(i);
                            if (ping(pingUri)) {
                                break;
                            }
                        }
                        nextQuartile = currentQuartile + 1;
                    }
                } else if (trackingPlayback) {
                    // Handle cvss pings
                    boolean doTracking = false;

                    // Point 1 fires on the first position, point 2 at 20 s and point 3 at 30 s;
                    // each message sends at most one ping, so a jump past 30 s sends the remaining
                    // points on the following messages.
                    if ((nextTrackingPoint == 1 && currentTimeInMillis >= 0) ||
                            (nextTrackingPoint == 2 && currentTimeInMillis >= 20000) ||
                            (nextTrackingPoint == 3 && currentTimeInMillis >= 30000)) {
                        doTracking = true;
                    }

                    if (doTracking) {
                        // st and et both carry the current position in seconds.
                        final Uri pingUri = getCvssPingUri(video.id, cvssPlaybackId,
                                nextTrackingPoint, currentTimeInMillis);
                        ping(pingUri);
                        nextTrackingPoint++;
                    }
                }
                break;
            case 8:
                if (!playingAd) {
                    if (trackingPlayback) {
                        // A new playback id and tracking point 1 let a replay send its own three
                        // cvss pings.
                        doResetForReplay();
                    }
                    analytics.trackPlaybackEvent("PlayEnded", video, quality);
                } else {
                    ping(ad.completePingUri);
                    // Clearing playingAd makes later messages count for the main video.
                    playingAd = false;
                }
                break;
            case 9:
                if (playingAd) {
                    // Close is sent only if not already sent.
                    if (nextQuartile != 5) {
                        ping(ad.closePingUri);
                        nextQuartile = 5;
                    }
                    playingAd = false;
                    analytics.trackEvent("AdPlayError", null, elapsed);
                } else {
                    // Events are named by cause: an exception object, code 1 with a non-zero extra
                    // named by the extra, otherwise the code itself; e.g. arg1 1 with arg2 7 gives
                    // PlayErrorMediaUnknown7, and arg1 100 gives PlayError100.
                    if (msg.obj != null) {
                        analytics.trackPlaybackEvent("PlayErrorException", video, quality, elapsed);
                    } else if (msg.arg1 == 1 && msg.arg2 != 0) {
                        // errorCode = 1 and extraCode != 0
                        analytics.trackPlaybackEvent("PlayErrorMediaUnknown" + msg.arg2, video, quality, elapsed);
                    } else {
                        analytics.trackPlaybackEvent("PlayError" + msg.arg1, video, quality, elapsed);
                    }
                }
                break;
            case 1:
                // The impression ping goes out when an ad plays, and also for an ad that has no
                // stream URI and so never plays.
                if (playingAd || (ad != null && ad.streamUri == null)) {
                    ping(ad.impressionUri);
                }

                if (!playingAd) {
                    // Reads the timestamp, id and stream URI set by trackVideoInit and
                    // trackVideoPrepare, so those must run first.
                    trackPrepared();
                }

                analytics.trackPlaybackEvent("PlayStarted", video, quality);
                break;
            case MSG_RESET: {
                // Unpacks the array built by reset in the same order.
                Video video = (Video) ((Object[]) msg.obj)[0];
                VastAd ad = (VastAd) ((Object[]) msg.obj)[1];
                Stream.Quality quality = (Stream.Quality) ((Object[]) msg.obj)[2];
                doReset(video, ad, quality);
                break;
            }
            case MSG_RELEASE:
                // Quitting the looper and clearing the queue drops pending messages, so no pings
                // or events follow release.
                Looper.myLooper().quit();
                removeCallbacksAndMessages(null);
                break;
            case MSG_PING_CLICKTHROUGH:
                if (playingAd) {
                    ping(ad.clickthroughPingUri);
                }
                break;
        }
    }

    static int safeGetQuartile(int currentTimeInMillis, int totalTimeInMillis) {
        // Returns 0 when the total is not positive, which avoids dividing by zero; 15000 of 20000
        // gives 4 * 15000 / 20000 = 3.
        return totalTimeInMillis > 0 ? (4 * currentTimeInMillis / totalTimeInMillis) : 0;
    }

    /**
     * Only quartiles 1 to 3 map to URIs; any other value gives null, which ping treats as nothing
     * to send.
     */
    private Uri getQuartilePingUri(int quartile) {
        Uri pingUri = null;

        switch (quartile) {
            case 1:
                pingUri = ad.firstQuartilePingUri;
                break;
            case 2:
                pingUri = ad.midpointPingUri;
                break;
            case 3:
                pingUri = ad.thirdQuartilePingUri;
                break;
        }

        return pingUri;
    }

    /**
     * Returns true once a request is handed to the Requester, not when it succeeds; the quartile
     * loop uses this to stop at the first URI present.
     */
    private boolean ping(Uri pingUri) {
        boolean ok = false;

        // Ping it
        if (pingUri != null) {
            L.d("Pinging " + pingUri);
            ok = true;
            pingRequester.request(pingUri, this);
        }

        return ok;
    }

    static Uri getCvssPingUri(String videoId, String playbackId, int trackPoint,
            int currentMediaTime) {
        final String mediaTimeAsString = formatToSeconds(currentMediaTime);
        return CVSS_BASE_URI.buildUpon()
                .appendQueryParameter("docid", videoId)
                .appendQueryParameter("plid", playbackId)
                .appendQueryParameter("ps", "android")
                .appendQueryParameter("yttk", "1")
                .appendQueryParameter("st", mediaTimeAsString)
                .appendQueryParameter("et", mediaTimeAsString)
                .appendQueryParameter("el", "detailpage")
                .appendQueryParameter("ctp", Integer.toString(trackPoint))
                .build();
    }

    private static String newPlaybackId() {
        final byte[] plidBytes = new byte[12];
        SECURE_RANDOM.nextBytes(plidBytes);

        // 12 random bytes give a 16-character URL-safe Base64 id with no line break.
        return Base64.encodeToString(plidBytes, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    // Callback

    @Override
    public void onError(Uri request, Exception e) {
        // A failed ping is not retried.
        L.d("Ping failed " + request, e);
    }

    @Override
    public void onResponse(Uri request, Void response) {
    }

    // Methods for getting VSS stats

    public void trackVideoInit() {
        // Starts a new stats playback id and marks when the video was requested; trackPrepared
        // measures latency from here.
        vssPlaybackId = newPlaybackId();
        videoRequestTimestamp = System.currentTimeMillis();
    }

    public void trackVideoPrepare(Uri streamUri) {
        this.videoStreamUri = streamUri;
    }

    public void trackPrepared() {
        // Latency is wall-clock time from trackVideoInit, e.g. 1234 ms is sent as rt=1.2.
        final long latency = System.currentTimeMillis() - videoRequestTimestamp;

        final Uri videoStatsPingUri = getVssPingUri(video.id, video.duration, videoStreamUri,
                latency, vssPlaybackId, version);
        ping(videoStatsPingUri);
    }

    private static Uri getVssPingUri(String videoId, long videoDuration, Uri videoStreamUri,
            long latency, String plid, String version) {
        final Uri.Builder builder = STATS_BASE_URI.buildUpon()
                .appendQueryParameter("docid", videoId)
                .appendQueryParameter("ns", "yt")
                .appendQueryParameter("len", Long.toString(videoDuration))
                .appendQueryParameter("el", "detailpage")
                .appendQueryParameter("ps", "android")
                .appendQueryParameter("rt", formatToSeconds(latency))
                .appendQueryParameter("playback", "1")
                .appendQueryParameter("plid", plid)
                .appendQueryParameter("av", version);

        // Append format if we're able to infer it from URI
        final String iTag = inferITag(videoStreamUri);
        // Without a recognized tag the ping is still sent, only without fmt.
        if (TextUtils.isEmpty(iTag)) {
            L.w("Unable to infer iTag [videoId=" + videoId + ", streamUri=" + videoStreamUri + "]");
        } else {
            builder.appendQueryParameter("fmt", iTag);
        }

        return builder.build();
    }

    /**
     * Looks first for an itag/<tag> segment in the encoded path, then for an itag query value,
     * accepting only ITAG_CANDIDATES; a path with itag/18 gives 18, a query itag=99 gives null.
     * streamUri must not be null.
     */
    private static String inferITag(Uri streamUri) {
        String iTag = null;

        final String encodedPath = streamUri.getEncodedPath();
        final String queryITag = streamUri.getQueryParameter("itag");

        if (!TextUtils.isEmpty(encodedPath)) {
            for (String candidate : ITAG_CANDIDATES) {
                if (encodedPath.contains("itag/" + candidate)) {
                    iTag = candidate;
                    break;
                }
            }
        }

        if (iTag == null && !TextUtils.isEmpty(queryITag)) {
            for (String candidate : ITAG_CANDIDATES) {
                if (candidate.equals(queryITag)) {
                    iTag = candidate;
                    break;
                }
            }
        }

        return iTag;
    }

    private static String formatToSeconds(long latency) {
        // Milliseconds to seconds with one decimal: 1234 gives 1.2. The wire format needs a point,
        // whatever the device's locale.
        return String.format(Locale.US, "%.1f",
                Float.valueOf((float) latency / 1000));
    }

    /**
     * The Tracker is built on the new thread after Looper.prepare, so the Handler binds to that
     * thread's looper; the caller blocks until it exists, and the one-element array carries it
     * out.
     */
    public static Tracker newInstance(final Context context, final Analytics analytics,
            final Requester<Uri, Void> pingRequester) {
        final Tracker[] tracker = new Tracker[1];
        final ConditionVariable conditionVariable = new ConditionVariable(false);
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                tracker[0] = new Tracker(context, analytics, pingRequester);
                // Opened before loop because loop does not return until release quits it.
                conditionVariable.open();
                Looper.loop();
            }
        }.start();
        conditionVariable.block();
        return tracker[0];
    }
}
