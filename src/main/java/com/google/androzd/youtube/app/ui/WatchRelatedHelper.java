package com.google.androzd.youtube.app.ui;

import android.app.Activity;
import android.net.Uri;

import com.google.androzd.youtube.R;
import com.google.androzd.youtube.app.Navigation;
import com.google.androzd.youtube.app.Requesters;
import com.google.androzd.youtube.app.adapter.VideoListAdapter;
import com.google.androzd.youtube.app.player.Director;
import com.google.androzd.youtube.core.Analytics;
import com.google.androzd.youtube.core.async.GDataRequest;
import com.google.androzd.youtube.core.async.GDataRequests;
import com.google.androzd.youtube.core.model.Video;
import com.google.androzd.youtube.core.ui.PagedView;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The related pane of the watch screen: the current video's related videos, then the featured
 * playlist of its owner's branding. A tapped video plays in the same screen and its source goes to
 * analytics.
 */
public class WatchRelatedHelper {
    /**
     * The featured playlist's request from the last init, or null when that video had none.
     */
    GDataRequest featuredPlaylistRequest;
    /** Video id to the string id of the list it was first shown in. */
    final Map<String, Integer> videoSources = new ConcurrentHashMap<String, Integer>();
    private final WatchRelatedPagedViewHelper pagedViewHelper;

    public WatchRelatedHelper(final Activity activity, Navigation navigation, PagedView pagedView,
            final Director director, Requesters requesters, final Analytics analytics) {
        // One paged helper serves every video; each init call restarts it with that video's
        // requests.
        pagedViewHelper = new WatchRelatedPagedViewHelper(this, activity, navigation, pagedView,
                new VideoListAdapter(activity), requesters.getVideoPageRequester(),
                requesters.getPlaylistVideosRequester(), requesters.getMyPlaylistVideosRequester(),
                true, analytics, Analytics.VideoCategory.RELATED) {
            @Override
            protected void onEntries(GDataRequest request, List<Video> videos) {
                // The base runs first, so featured videos already have their source; putIfAbsent
                // then keeps the first source recorded for a video.
                super.onEntries(request, videos);
                // Featured videos were recorded by the base; every other one is related.
                for (Video video : videos) {
                    videoSources.putIfAbsent(video.id, R.string.analytics_source_related);
                }
            }

            @Override
            protected void onVideoClicked(Video video) {
                // The label is the string of the list the video was first recorded under, so a
                // video in both lists reports one source.
                analytics.trackEvent("VideoClicked", activity.getString(videoSources.get(video.id)));
                director.initVideo(video.id);
            }
        };
    }

    /** Lists the video's related videos and, when not null, the featured playlist. */
    public void init(String videoId, Uri featuredPlaylistUri) {
        // Cleared before the new requests, so sources recorded for the previous video never carry
        // over.
        videoSources.clear();
        GDataRequest related = GDataRequests.getRelatedRequest(videoId);
        if (featuredPlaylistUri != null) {
            // Related videos come first and the featured playlist second, matching the pane's
            // order.
            featuredPlaylistRequest = GDataRequests.getPlaylistVideosRequest(featuredPlaylistUri);
            pagedViewHelper.init(related, featuredPlaylistRequest);
        } else {
            // Reset so the field never keeps the previous video's playlist.
            featuredPlaylistRequest = null;
            pagedViewHelper.init(related);
        }
    }
}
