/*
 * Builds each kind of GDataRequest. Feed URIs under the feeds API get versioned JSON query
 * parameters, list feeds also get first-page paging through paged, and getNextPageRequest carries
 * a request's id and auth over to the next page URI that the server supplied. The stream info
 * request uses its own base URI.
 */
package com.google.androzd.youtube.core.async;

import android.net.Uri;

import com.google.androzd.youtube.core.model.UserAuth;

/**
 * Builds the service's requests.
 */
public final class GDataRequests {
    /**
     * Items per page, sent as max-results on every first page built by paged.
     */
    public static final int PAGE_SIZE = 10;
    private static final Uri FEEDS = Uri.parse("http://gdata.youtube.com/feeds/api");
    private static final Uri VIDEO_INFO = Uri.parse("http://www.youtube.com/get_video_info");

    private GDataRequests() {
    }

    private static Uri.Builder feed(String... segments) {
        Uri.Builder builder = FEEDS.buildUpon();
        for (String segment : segments) {
            builder.appendPath(segment);
        }
        // Every feed URI ends with v=2 and alt=json; for example, feed("videos", "abc") gives
        // .../feeds/api/videos/abc?v=2&alt=json.
        return builder.appendQueryParameter("v", "2").appendQueryParameter("alt", "json");
    }

    /** Adds the first page's paging to a feed URI that has none. */
    private static Uri paged(Uri uri) {
        // A URI that already names a start index is a page URI and is returned unchanged, so its
        // paging is not added twice.
        if (uri.getQueryParameter("start-index") != null) {
            return uri;
        }
        Uri.Builder builder = uri.buildUpon();
        // Version and format are added only when alt is absent, so a URI from feed does not get
        // them twice; a bare playlist URI gets all four parameters, ending in
        // start-index=1&max-results=10.
        if (uri.getQueryParameter("alt") == null) {
            builder.appendQueryParameter("v", "2").appendQueryParameter("alt", "json");
        }
        return builder.appendQueryParameter("start-index", "1")
                .appendQueryParameter("max-results", Integer.toString(PAGE_SIZE)).build();
    }

    public static GDataRequest getVideoRequest(String videoId) {
        return new GDataRequest(feed("videos", videoId).build(), videoId, null);
    }

    public static GDataRequest getStreamsRequest(String videoId) {
        return new GDataRequest(VIDEO_INFO.buildUpon().appendQueryParameter("video_id", videoId)
                .appendQueryParameter("alt", "json").build(), videoId, null);
    }

    public static GDataRequest getBrandingRequest(String owner) {
        return new GDataRequest(feed("users", owner, "branding").build(), null, null);
    }

    public static GDataRequest getPlaylistVideosRequest(Uri playlistUri) {
        return new GDataRequest(paged(playlistUri), null, null);
    }

    /**
     * Same URI as the public playlist request, but it carries the user's auth.
     */
    public static GDataRequest getMyPlaylistVideosRequest(Uri playlistUri, UserAuth userAuth) {
        return new GDataRequest(paged(playlistUri), null, userAuth);
    }

    public static GDataRequest getMyProfileRequest(UserAuth userAuth) {
        return new GDataRequest(feed("users", "default").build(), null, userAuth);
    }

    public static GDataRequest getRelatedRequest(String videoId) {
        return new GDataRequest(paged(feed("videos", videoId, "related").build()), videoId, null);
    }

    public static GDataRequest getSearchRequest(String query) {
        return new GDataRequest(paged(feed("videos").appendQueryParameter("q", query).build()),
                null, null);
    }

    public static GDataRequest getSubtitleTracksRequest(String videoId) {
        return new GDataRequest(feed("videos", videoId, "captions").build(), videoId, null);
    }

    /** The same feed at the page that nextUri points to. */
    public static GDataRequest getNextPageRequest(GDataRequest request, Uri nextUri) {
        // nextUri is used as it is, without the format or paging parameters that paged would add.
        return new GDataRequest(nextUri, request.id, request.userAuth);
    }
}
