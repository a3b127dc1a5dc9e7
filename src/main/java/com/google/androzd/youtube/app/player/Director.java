/*
 * Drives a player through one video or a playlist. initVideo or initPlaylist fetch metadata, and
 * onVideoResponse decides whether to start, warn, gate adult content or skip. startVideo then
 * fetches streams, onVideoStreamsResponse asks for an ad, and onAdResponse plays either the ad or
 * the main stream. Answers arrive through the callbacks built in initCallbacks, which drop any
 * answer for a superseded video or branding request. Player messages come back through
 * PlaybackHandler, which calls onAdEnded or onVideoEnded, while the playlist fields (URI, loaded
 * ids, index, next page URI) are shared by the navigation methods and hasNext/hasPrevious.
 */
package com.google.androzd.youtube.app.player;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.google.androzd.youtube.app.Requesters;
import com.google.androzd.youtube.core.Analytics;
import com.google.androzd.youtube.core.L;
import com.google.androzd.youtube.core.async.ActivityCallback;
import com.google.androzd.youtube.core.async.Callback;
import com.google.androzd.youtube.core.async.GDataRequest;
import com.google.androzd.youtube.core.async.GDataRequests;
import com.google.androzd.youtube.core.async.Requester;
import com.google.androzd.youtube.core.async.UserAuthorizer;
import com.google.androzd.youtube.core.model.AdTag;
import com.google.androzd.youtube.core.model.Branding;
import com.google.androzd.youtube.core.model.Page;
import com.google.androzd.youtube.core.model.Stream;
import com.google.androzd.youtube.core.model.UserAuth;
import com.google.androzd.youtube.core.model.VastAd;
import com.google.androzd.youtube.core.model.Video;
import com.google.androzd.youtube.core.model.VideoStreams;
import com.google.androzd.youtube.core.player.AdHelper;
import com.google.androzd.youtube.core.player.AdOverlay;
import com.google.androzd.youtube.core.player.BrandingOverlay;
import com.google.androzd.youtube.core.player.ControllerOverlay;
import com.google.androzd.youtube.core.player.StatusOverlay;
import com.google.androzd.youtube.core.player.SubtitleHelper;
import com.google.androzd.youtube.core.player.SubtitleOverlay;
import com.google.androzd.youtube.core.player.Tracker;
import com.google.androzd.youtube.core.player.WarningHelper;
import com.google.androzd.youtube.core.player.YouTubePlayer;
import com.google.androzd.youtube.core.utils.ExternalIntents;
import com.google.androzd.youtube.core.utils.SystemClock;
import com.google.androzd.youtube.core.utils.Util;

import java.util.LinkedList;
import java.util.List;

/**
 * A class that wires together the {@link YouTubePlayer} with various services
 * and overlays to provide the YouTube mobile experience. In the phrase "a
 * director directs actors" the Director directs a YouTubePlayer.
 */
public class Director implements UserAuthorizer.Authenticatee,
        AdOverlay.Listener,
        ControllerOverlay.Listener,
        StatusOverlay.Listener,
        WarningHelper.Listener {
    private final Activity activity;
    private final UserAuthorizer userAuthorizer;
    final Analytics analytics;
    final Listener listener;
    private final ControllerOverlay controllerOverlay;
    final YouTubePlayer player;
    /**
     * When false, onVideoEnded does not advance to the next playlist entry even if one exists.
     */
    private boolean autoPlay;
    private final String revShareClientId;
    /**
     * Lets maybeSkipVideo jump past an unplayable entry; cleared by a manual next or previous, and
     * set again when a video ends and playback advances by itself.
     */
    private boolean playlistAutoSkip;

    private final Requester<GDataRequest, Video> videoRequester;
    private final Requester<GDataRequest, Page<Video>> playlistVideosRequester;
    private final Requester<GDataRequest, Page<Video>> myPlaylistVideosRequester;
    private final Requester<GDataRequest, Branding> brandingRequester;
    private final Requester<GDataRequest, VideoStreams> streamsRequester;

    private final BrandingOverlay brandingOverlay;
    private final AdOverlay adOverlay;
    /**
     * Picks between the hi and lo stream; seeded from the default_hq preference or a fast network,
     * and flipped by onHQ.
     */
    private boolean hq;
    private final SubtitleHelper subtitleHelper;
    private final AdultContentHelper adultContentHelper;
    private final WarningHelper warningHelper;
    /**
     * Null when the requesters supply no ad tag or VAST ad requester; onVideoStreamsResponse then
     * goes straight to onAdResponse with no ad.
     */
    private final AdHelper adHelper;
    private final Tracker playerTracker;

    private Callback<GDataRequest, Video> videoCallback;
    private Callback<GDataRequest, VideoStreams> videoStreamsCallback;
    private Callback<GDataRequest, Page<Video>> playlistCallback;
    private Callback<String, VastAd> adCallback;
    private Callback<GDataRequest, Branding> brandingCallback;
    /**
     * Set when the main video finishes and cleared by onReplay; onVideoResponse reads it while
     * stopped to choose between showing replay or continue.
     */
    private volatile boolean ended;
    private boolean finishOnEnded;
    private boolean forceFullscreen;

    /**
     * Built as a PlaybackHandler in initCallbacks and registered with the player in the
     * constructor.
     */
    private Handler playerHandler;

    /**
     * Id of the video now wanted; the video and stream callbacks compare each response's request
     * id against it, so answers for an earlier video are dropped.
     */
    private String videoId;
    /**
     * Appended raw to the stream URI after an '&' in playVideo; null or empty adds nothing.
     */
    private String streamParams;
    /**
     * Non-null marks playlist mode, which enables hasNext and makes playerLoad start from position
     * 0.
     */
    private Uri playlistUri;
    /**
     * Index into playlistIds of the entry being shown; initPlaylist sets -1 so the first
     * pre-increment in onPlaylistPageResponse selects index 0.
     */
    private int playlistCurrentIndex;
    /**
     * Next page of the playlist, or null when none remains; also chosen by getPlaylistUri over
     * playlistUri for the next page request.
     */
    private Uri playlistNextPageUri;
    /**
     * Ids of all playlist entries loaded so far, appended page by page and cleared only by
     * initPlaylist.
     */
    private final List<String> playlistIds;
    private boolean playlistAuthenticate;
    /**
     * Last received metadata; initVideo reuses it, with its streams, when asked for the same id
     * again.
     */
    Video video;
    private VideoStreams videoStreams;
    /**
     * Current VAST ad, or null; playVideo clears it so the tracker resets for the main video
     * without an ad.
     */
    private VastAd ad;
    /** True if an ad is playing. */
    boolean playingAd;
    /**
     * Compared by identity in the branding callback, so only the response to the latest request
     * reaches the listener; initVideo nulls it, which drops any branding answer still in flight.
     */
    GDataRequest lastBrandingRequest;
    /**
     * Set only through setStopped; while true, a newly arrived playable video shows continue or
     * replay instead of starting.
     */
    private boolean stopped;
    /** True if the app is stopped during an ad. */
    private boolean stoppedOnAd;

    /**
     * Installs the overlays, builds the helpers and registers the tracker and playback handler
     * with the player. statusOverlay may be null, in which case no status overlay is wired.
     */
    public Director(YouTubePlayer player, Activity activity, SharedPreferences preferences,
            Requesters requesters, UserAuthorizer userAuthorizer, Analytics analytics,
            String revShareClientId, Listener listener, ControllerOverlay controllerOverlay,
            StatusOverlay statusOverlay) {
        this.player = player;
        this.activity = activity;
        this.userAuthorizer = userAuthorizer;
        this.analytics = analytics;
        this.listener = listener;
        this.controllerOverlay = controllerOverlay;
        this.autoPlay = true;
        this.revShareClientId = revShareClientId;
        this.playlistAutoSkip = true;

        videoRequester = requesters.getVideoRequester();
        playlistVideosRequester = requesters.getPlaylistVideosRequester();
        myPlaylistVideosRequester = requesters.getMyPlaylistVideosRequester();
        brandingRequester = requesters.getBrandingRequester();
        streamsRequester = requesters.getStreamsRequester();

        brandingOverlay = new BrandingOverlay(activity, player);
        brandingOverlay.install();
        SubtitleOverlay subtitleOverlay = new SubtitleOverlay(activity, player);
        subtitleOverlay.install();
        controllerOverlay.setListener(this);
        controllerOverlay.install();
        adOverlay = new AdOverlay(activity, player, this);
        adOverlay.install();
        if (statusOverlay != null) {
            statusOverlay.setListener(this);
            statusOverlay.install();
        }

        // Either a saved preference or a fast network is enough to start in high quality.
        hq = preferences.getBoolean("default_hq", false) || Util.isFastNetwork(activity);
        controllerOverlay.setHQ(hq);
        subtitleHelper = new SubtitleHelper(activity, preferences, subtitleOverlay,
                controllerOverlay, requesters.getSubtitleTracksRequester(),
                requesters.getSubtitleRequester());
        adultContentHelper = new AdultContentHelper(activity, this, preferences, userAuthorizer,
                requesters.getMyProfileRequester());
        warningHelper = new WarningHelper(activity, this, "warning_3d",
                activity.getString(2131558419));

        Requester<String, AdTag> adTagRequester = requesters.getAdTagRequester();
        Requester<Uri, VastAd> vastAdRequester = requesters.getVastAdRequester();
        // Ads are enabled only when both ad requesters exist.
        if (adTagRequester != null && vastAdRequester != null) {
            adHelper = new AdHelper(new SystemClock(), preferences, adTagRequester,
                    vastAdRequester, videoRequester, streamsRequester);
        } else {
            adHelper = null;
        }
        playerTracker = Tracker.newInstance(activity, analytics, requesters.getPingRequester());

        player.addListener(playerTracker);
        playlistIds = new LinkedList<String>();
        // Must run before the next line, because initCallbacks is what creates playerHandler;
        // before it the field is still null.
        initCallbacks();
        player.addListener(playerHandler);
    }

    /**
     * Same as the main constructor with no status overlay.
     */
    public Director(YouTubePlayer player, Activity activity, SharedPreferences preferences,
            Requesters requesters, UserAuthorizer userAuthorizer, Analytics analytics,
            String revShareClientId, Listener listener, ControllerOverlay controllerOverlay) {
        this(player, activity, preferences, requesters, userAuthorizer, analytics, revShareClientId,
                listener, controllerOverlay, null);
    }

    /**
     * Repeats the last init. Once a playlist entry has been started, videoId is set, so this
     * reloads the current entry rather than the whole playlist; the playlist branch runs only
     * before its first page has produced an entry.
     */
    public void reinit() {
        L.t();
        if (videoId != null) {
            initVideo(videoId, streamParams);
        } else if (playlistUri != null) {
            initPlaylist(playlistUri, playlistAuthenticate);
        } else {
            L.w("can't retry");
        }
    }

    public void initVideo(String videoId) {
        initVideo(videoId, null);
    }

    /**
     * Resets per-video state, stops the player and refreshes the next/previous buttons before
     * anything is fetched, so the old video is gone while the new one loads.
     */
    public void initVideo(String videoId, String streamParams) {
        L.v(videoId);
        this.videoId = videoId;
        this.streamParams = streamParams;
        lastBrandingRequest = null;
        ad = null;
        playingAd = false;

        player.stopVideo();
        brandingOverlay.hide();
        adOverlay.setVisibility(View.GONE);
        listener.onReset();
        controllerOverlay.setShowNext(hasNext());
        controllerOverlay.setShowPrevious(hasPrevious());
        playerTracker.trackVideoInit();

        // Same id as the cached video: skip the network and rerun the decision in onVideoResponse,
        // which also keeps the cached streams.
        if (video != null && video.id.equals(videoId)) {
            onVideoResponse(video);
        } else {
            // Clearing both makes startVideo fetch fresh streams for the new id.
            video = null;
            videoStreams = null;
            videoRequester.request(GDataRequests.getVideoRequest(videoId),
                    new ActivityCallback<>(activity, videoCallback));
        }
    }

    /**
     * The order of checks matters: an unplayable state wins, then a stopped app only shows
     * continue or replay, then the 3D warning on a slow network, then the adult content gate, and
     * only otherwise does playback start.
     */
    final void onVideoResponse(Video video) {
        L.v(video.toString());
        this.video = video;

        boolean skip = false;
        if (video.state != Video.State.PLAYABLE) {
            analytics.trackPlaybackEvent("PlayCannotProceeed", video, null);
            controllerOverlay.showErrorMessage(video.state.explanationId);
            controllerOverlay.showControls();
            // Skipping is deferred to the end so the listener, subtitles and branding are still
            // set up for this video before moving on.
            skip = true;
        } else if (stopped) {
            if (ended) {
                controllerOverlay.showReplay();
            } else {
                controllerOverlay.showContinue();
            }
        } else if (video.is3d && !Util.isFastNetwork(activity)) {
            warningHelper.maybeShowWarning();
        } else if (video.adultContent) {
            adultContentHelper.init();
        } else {
            startVideo();
        }
        listener.onVideo(video);

        subtitleHelper.init(video);
        // When no branding is requested, the listener is told explicitly with null rather than
        // left waiting.
        if (brandingRequester != null && video.couldHaveBranding()) {
            lastBrandingRequest = GDataRequests.getBrandingRequest(video.owner);
            brandingRequester.request(lastBrandingRequest, brandingCallback);
        } else {
            listener.onBranding(null);
        }
        if (skip) {
            maybeSkipVideo();
        }
    }

    /**
     * Needs video to be set. Reuses cached streams or requests them; both paths end in
     * onVideoStreamsResponse.
     */
    public void startVideo() {
        controllerOverlay.showLoading();
        if (videoStreams != null) {
            onVideoStreamsResponse(videoStreams);
        } else {
            streamsRequester.request(GDataRequests.getStreamsRequest(video.id),
                    videoStreamsCallback);
        }
    }

    /**
     * Stores the streams, then requests an ad only when an AdHelper exists and the video is
     * monetized for the system country; otherwise continues as if the ad request returned nothing.
     */
    public void onVideoStreamsResponse(VideoStreams response) {
        videoStreams = response;
        if (adHelper != null && video.isMonetized(Util.getSystemCountryCode(activity))) {
            adHelper.setPreferHQ(hq);
            adHelper.request(video.id, adCallback);
        } else {
            onAdResponse(video.id, null);
        }
    }

    final void onVideoStreamsError(Exception exception) {
        controllerOverlay.hideLoading();
        controllerOverlay.showErrorMessage(2131558542, false);
    }

    /**
     * The ad callback carries only a video id, so this check drops ads for a video that is no
     * longer current. An ad without a stream URI counts as no ad.
     */
    final void onAdResponse(String videoId, VastAd ad) {
        if (video != null && video.id.equals(videoId)) {
            L.v(ad != null ? ad.toString() : null);
            this.ad = ad;
            if (ad != null && ad.streamUri != null) {
                playAd();
            } else {
                playVideo();
            }
        } else {
            L.w("ignoring late ad response");
        }
    }

    /**
     * Playlist entries load from position 0; a single video uses the player's one-argument load.
     */
    private void playerLoad(Stream stream) {
        playerTracker.trackVideoPrepare(stream.uri);
        if (playlistUri != null) {
            player.loadVideo(stream, 0);
        } else {
            player.loadVideo(stream);
        }
    }

    /**
     * Setting playingAd makes PlaybackHandler route end messages to onAdEnded instead of
     * onVideoEnded.
     */
    private void playAd() {
        playerTracker.reset(video, ad, Stream.Quality.UNKNOWN);
        L.t();
        playingAd = true;
        controllerOverlay.setStyle(ControllerOverlay.Style.AD);
        adOverlay.setAd(ad);
        adOverlay.setVisibility(View.VISIBLE);
        playerLoad(new Stream(ad.streamUri, Stream.Quality.UNKNOWN));
    }

    /**
     * stopped is true when PlaybackHandler saw message 4 during the ad. Then the main video is not
     * started, and stoppedOnAd makes onContinue go back through startVideo, which requests an ad
     * again from onVideoStreamsResponse.
     */
    final void onAdEnded(boolean stopped) {
        playingAd = false;
        stoppedOnAd = stopped;
        adOverlay.setVisibility(View.GONE);
        if (!stopped) {
            adHelper.onAdEnded();
            playerTracker.trackVideoInit();
            playVideo();
        }
    }

    /**
     * Needs videoStreams to be set; playback uses the stream matching hq.
     */
    private void playVideo() {
        L.t();
        Stream stream = hq ? videoStreams.hi : videoStreams.lo;
        ad = null;
        if (stream != null) {
            playerTracker.reset(video, ad, stream.quality);
            // The revenue share client id is added as the androidcid query parameter.
            if (revShareClientId != null) {
                Uri streamUri = stream.uri.buildUpon().appendQueryParameter("androidcid",
                        revShareClientId).build();
                stream = stream.buildUpon().uri(streamUri).build();
            }
            if (!TextUtils.isEmpty(streamParams)) {
                // streamParams is joined to the whole URI string, so with a URI ending in ?id=1
                // and params a=b the result ends in ?id=1&a=b.
                Uri streamUri = Uri.parse(stream.uri.toString() + "&" + streamParams);
                stream = stream.buildUpon().uri(streamUri).build();
            }
            playerLoad(stream);
            controllerOverlay.setSupportsQualityToggle(videoStreams.supportsQualityToggle);
            controllerOverlay.setHQ(hq);
            controllerOverlay.setStyle(video.isMovie()
                    ? ControllerOverlay.Style.MOVIE
                    : ControllerOverlay.Style.YOUTUBE);
        } else {
            analytics.trackPlaybackEvent("PlayErrorNoStream", video, Stream.Quality.UNKNOWN);
            controllerOverlay.showErrorMessage(2131558538);
            controllerOverlay.showControls();
            maybeSkipVideo();
        }
    }

    /**
     * Setting playlistAutoSkip before advancing means that if the next entry cannot play it is
     * skipped too. With no next entry, finishing the activity takes precedence over showing
     * replay.
     */
    final void onVideoEnded() {
        ended = true;
        if (hasNext() && autoPlay) {
            playlistAutoSkip = true;
            onNextInternal();
        } else if (finishOnEnded) {
            activity.finish();
        } else {
            controllerOverlay.showReplay();
            if (!forceFullscreen) {
                setFullscreen(false);
            }
        }
    }

    /**
     * Without streams the whole stream fetch and ad step is rerun; with them only the main video
     * is reloaded.
     */
    @Override
    public void onRetry() {
        controllerOverlay.hideStatus();
        playerTracker.trackVideoInit();
        if (videoStreams == null) {
            startVideo();
        } else {
            playVideo();
        }
    }

    /**
     * After a stop the stream is reloaded through playVideo; otherwise the already loaded stream
     * is restarted in place.
     */
    @Override
    public void onReplay() {
        L.t();
        controllerOverlay.hideStatus();
        controllerOverlay.resetTime();
        playerTracker.trackVideoInit();
        ended = false;
        if (stopped) {
            stopped = false;
            playVideo();
        } else {
            player.playVideo();
        }
    }

    /**
     * Stopped during an ad: the ad step is repeated through startVideo. Otherwise the main video
     * resumes, fetching streams first if none are cached.
     */
    @Override
    public void onContinue() {
        controllerOverlay.hideStatus();
        stopped = false;
        if (stoppedOnAd) {
            startVideo();
        } else {
            playerTracker.trackVideoInit();
            if (videoStreams == null) {
                startVideo();
            } else {
                playVideo();
            }
        }
    }

    /**
     * Toggles play/pause on the player.
     */
    public void togglePlay() {
        L.t();
        if (player.isPlaying()) {
            player.pauseVideo();
        } else {
            player.playVideo();
        }
    }

    /**
     * Handles media key presses; returns true if the key was consumed.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getRepeatCount() > 0) {
            // Consume repeated media key events without acting on them.
            return isMediaKey(keyCode);
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (player.isPlaying()) {
                    player.pauseVideo();
                } else {
                    player.playVideo();
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (player.isPlaying()) {
                    player.pauseVideo();
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (!player.isPlaying()) {
                    player.playVideo();
                }
                return true;
            // Next and previous keys are consumed without navigating the playlist.
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                return true;
            default:
                return false;
        }
    }

    /**
     * Consumes media key releases.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return isMediaKey(keyCode);
    }

    /**
     * The same six keys onKeyDown consumes, so onKeyUp consumes exactly the releases whose presses
     * were handled.
     */
    private boolean isMediaKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_HEADSETHOOK
                || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS
                || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY;
    }

    /**
     * Reports an error that occurred during init to the listener.
     */
    final void onInitError(Exception exception) {
        // Reached only from the video callback when the metadata request for the current id fails.
        listener.onError(exception);
        controllerOverlay.hideStatus();
    }

    /**
     * Clears all single-video state so reinit takes the playlist branch, sets the index to -1 and
     * requests the first page; the first video starts in onPlaylistPageResponse.
     */
    public void initPlaylist(Uri playlistUri, boolean authenticate) {
        L.v(playlistUri.toString());
        videoId = null;
        streamParams = null;
        video = null;
        videoStreams = null;
        lastBrandingRequest = null;
        ad = null;

        this.playlistUri = playlistUri;
        this.playlistAuthenticate = authenticate;
        playlistNextPageUri = null;
        playlistCurrentIndex = -1;
        playlistIds.clear();
        makePlaylistPageRequest();
        controllerOverlay.resetTime();
    }

    private Uri getPlaylistUri() {
        return playlistNextPageUri != null
                ? playlistNextPageUri
                : playlistUri;
    }

    /**
     * Authenticated playlists go through the authorizer, which calls back onAuthenticated to make
     * the request with credentials, or onAuthenticationError or onNotAuthenticated, both of which
     * finish the activity.
     */
    private void makePlaylistPageRequest() {
        if (playlistAuthenticate) {
            userAuthorizer.authenticate(activity, this);
        } else {
            playlistVideosRequester
                    .request(GDataRequests.getPlaylistVideosRequest(getPlaylistUri()),
                            playlistCallback);
        }
    }

    @Override
    public void onAuthenticated(UserAuth userAuth) {
        myPlaylistVideosRequester.request(
                GDataRequests.getMyPlaylistVideosRequest(getPlaylistUri(), userAuth),
                playlistCallback);
    }

    @Override
    public void onAuthenticationError(Exception e) {
        L.e("error authenticating for playlist request", e);
        activity.finish();
    }

    @Override
    public void onNotAuthenticated() {
        activity.finish();
    }

    /**
     * Appends the page's ids and plays the entry after the current index. Example: a first page of
     * 3 ids moves the index from -1 to 0; later, at index 2 with a next page, the new ids go in at
     * 3 onward and index 3 plays. If no ids have been loaded at all, the activity is finished.
     */
    final void onPlaylistPageResponse(Page<Video> page) {
        playlistNextPageUri = page.nextUri;
        for (Video video : page) {
            playlistIds.add(video.id);
        }

        if (playlistIds.size() > 0) {
            initVideo(playlistIds.get(++playlistCurrentIndex));
        } else {
            activity.finish();
        }
    }

    /**
     * True in playlist mode when a loaded entry follows or another page remains. Example: with 3
     * ids, index 1 gives true, while index 2 depends on playlistNextPageUri.
     */
    private boolean hasNext() {
        return playlistUri != null && (playlistCurrentIndex < playlistIds.size() - 1
                || playlistNextPageUri != null);
    }

    private boolean hasPrevious() {
        return playlistCurrentIndex > 0;
    }

    /**
     * Called when the current video cannot play; the toast tells the user before advancing.
     */
    private void maybeSkipVideo() {
        if (playlistAutoSkip && hasNext()) {
            Toast.makeText(activity, 2131558584, Toast.LENGTH_LONG).show();
            onNextInternal();
        }
    }

    /**
     * Manual navigation turns auto skip off and clears stopped so the chosen video starts.
     */
    @Override
    public void onNext() {
        playlistAutoSkip = false;
        stopped = false;
        onNextInternal();
    }

    /**
     * Plays the next loaded entry or, past the last one, fetches the next page, whose response
     * advances the index. With neither, nothing happens.
     */
    private void onNextInternal() {
        controllerOverlay.resetTime();
        if (playlistCurrentIndex < playlistIds.size() - 1) {
            analytics.trackEvent("Next");
            initVideo(playlistIds.get(++playlistCurrentIndex));
        } else if (playlistNextPageUri != null) {
            analytics.trackEvent("Next");
            makePlaylistPageRequest();
        }
    }

    /**
     * Moves back only within ids already loaded; at index 0 nothing happens beyond resetting the
     * time.
     */
    @Override
    public void onPrevious() {
        playlistAutoSkip = false;
        stopped = false;
        controllerOverlay.resetTime();
        if (playlistCurrentIndex > 0) {
            analytics.trackEvent("Previous");
            initVideo(playlistIds.get(--playlistCurrentIndex));
        }
    }

    /**
     * Reloads the other quality at the player's current position so playback continues where it
     * was.
     */
    @Override
    public void onHQ() {
        hq = !hq;
        analytics.trackEvent("HQ", hq ? "On" : "Off");
        playerTracker.trackVideoInit();
        Stream stream = hq ? videoStreams.hi : videoStreams.lo;
        playerTracker.trackVideoPrepare(stream.uri);
        player.loadVideo(stream, player.getCurrentPosition());
        controllerOverlay.setHQ(hq);
    }

    @Override
    public void onCC() {
        analytics.trackEvent("CC");
        subtitleHelper.onButtonClick(video.id);
    }

    @Override
    public void onToggleFullscreen(boolean isFullscreen) {
        listener.onToggleFullscreen(isFullscreen);
    }

    /**
     * A clickthrough counts as the end of the ad for adHelper; the URI is then opened outside the
     * app. Nothing happens when the ad has no clickthrough URI.
     */
    @Override
    public void onAdClickthrough() {
        if (ad.clickthroughUri != null) {
            adHelper.onAdEnded();
            playerTracker.pingClickthrough();
            ExternalIntents.viewUri(activity, ad.clickthroughUri);
        }
    }

    @Override
    public void onHidden() {
        listener.onControllerHidden();
    }

    @Override
    public void onShown() {
        listener.onControllerShown();
    }

    /**
     * Ids 4 to 6 go to the adult content helper and 7 to the authorizer; any other id yields null.
     */
    public Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 4:
            case 5:
            case 6:
                dialog = adultContentHelper.onCreateDialog(id);
                break;
            case 7:
                dialog = userAuthorizer.onCreateDialog(activity);
                break;
        }
        return dialog;
    }

    /**
     * Continues the onVideoResponse chain after the 3D warning: the adult content gate if needed,
     * else playback.
     */
    @Override
    public void onWarningAccepted(WarningHelper helper) {
        if (video.adultContent) {
            adultContentHelper.init();
        } else {
            startVideo();
        }
    }

    @Override
    public void onWarningDeclined(WarningHelper helper) {
        activity.finish();
    }

    /**
     * Only sets the flag and does not pause the player; it is read when the next video response
     * arrives and by onReplay and onContinue.
     */
    public void setStopped() {
        stopped = true;
    }

    public void release() {
        player.release();
        playerTracker.release();
    }

    public void showPlayerBranding() {
        brandingOverlay.show();
    }

    /**
     * Sets whether to automatically start the next video in a playlist when it
     * ends.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * Notify listener and controller that "fullscreen" state has changed.
     */
    public void setFullscreen(boolean fullscreen) {
        // Updates the controller, then notifies the listener through onToggleFullscreen.
        controllerOverlay.setFullscreen(fullscreen);
        onToggleFullscreen(fullscreen);
    }

    /**
     * While forced, the fullscreen button is hidden and onVideoEnded leaves fullscreen on.
     */
    public void setForceFullscreen(boolean forceFullscreen) {
        this.forceFullscreen = forceFullscreen;
        if (forceFullscreen) {
            setFullscreen(true);
        }
        controllerOverlay.setShowFullscreen(!forceFullscreen);
    }

    public void setFinishOnEnded(boolean finishOnEnded) {
        this.finishOnEnded = finishOnEnded;
    }

    /**
     * Stale answers are filtered per callback: video and stream callbacks compare request.id with
     * videoId, branding compares the request object with lastBrandingRequest, ad answers are
     * checked in onAdResponse, and playlist pages are not filtered. videoCallback is wrapped in
     * ActivityCallback where initVideo uses it.
     */
    private void initCallbacks() {
        videoCallback = new Callback<GDataRequest, Video>() {
            public void onResponse(GDataRequest request, Video response) {
                if (request.id.equals(videoId)) {
                    onVideoResponse(response);
                } else {
                    L.w("ignoring late video response");
                }
            }

            public void onError(GDataRequest request, Exception exception) {
                L.e(exception);
                if (request.id.equals(videoId)) {
                    onInitError(exception);
                } else {
                    L.w("ignoring late video error response");
                }
            }
        };
        videoStreamsCallback = new ActivityCallback<>(activity,
                new Callback<GDataRequest, VideoStreams>() {
                    public void onResponse(GDataRequest request, VideoStreams response) {
                        if (request.id.equals(videoId)) {
                            onVideoStreamsResponse(response);
                        } else {
                            L.w("ignoring late video streams response");
                        }
                    }

                    public void onError(GDataRequest request, Exception exception) {
                        if (request.id.equals(videoId)) {
                            onVideoStreamsError(exception);
                        } else {
                            L.w("ignoring late video streams error response");
                        }
                    }
                });
        adCallback = new ActivityCallback<>(activity, new Callback<String, VastAd>() {
            public void onResponse(String videoId, VastAd response) {
                onAdResponse(videoId, response);
            }

            // An ad error is treated as no ad, so the main video still plays.
            public void onError(String videoId, Exception exception) {
                onAdResponse(videoId, null);
            }
        });
        playlistCallback = new ActivityCallback<>(activity,
                new Callback<GDataRequest, Page<Video>>() {
                    public void onResponse(GDataRequest request, Page<Video> response) {
                        onPlaylistPageResponse(response);
                    }

                    // A failed playlist page ends the activity, since there is nothing to play.
                    public void onError(GDataRequest request, Exception exception) {
                        L.e(exception);
                        activity.finish();
                    }
                });
        brandingCallback = new ActivityCallback<>(activity,
                new Callback<GDataRequest, Branding>() {
            public void onResponse(GDataRequest request, Branding response) {
                // Identity comparison, not equals, so even an equal request made earlier is
                // ignored.
                if (request == lastBrandingRequest) {
                    listener.onBranding(response);
                } else {
                    L.w("ignoring late branding response");
                }
            }

            public void onError(GDataRequest request, Exception exception) {
                L.e(exception);
                if (request == lastBrandingRequest) {
                    listener.onBranding(null);
                } else {
                    L.w("ignoring late branding error response");
                }
            }
        });
        playerHandler = new PlaybackHandler(this);
    }

    /**
     * Receives video, branding, controller and error events from the Director.
     */
    public interface Listener{
    	/**
    	 * Called from initVideo before each new video is loaded.
    	 */
    	public void onReset();
        /**
         * Called for every metadata response, including for unplayable videos.
         */
        public void onVideo(Video video);
        public void onToggleFullscreen(boolean isFullscreen);
        /**
         * Receives null when no branding applies or the branding request failed.
         */
        public void onBranding(Branding branding);
        public void onControllerShown();
        public void onControllerHidden();
        public void onError(final Exception exception);
    }
}
