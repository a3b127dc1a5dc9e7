/*
 * Builds every network requester the app uses, each an HttpRequester sharing one HttpClient and
 * one pool of daemon threads. Each requester pairs a way of turning its request type into an HTTP
 * GET with a Parser that turns the response body into the result. The gdata helper handles
 * GDataRequest input and adds the user's token when there is one, while http takes any request
 * type. All requesters are made once in the constructor and handed out by getters, so every caller
 * shares the same instances.
 */
package com.google.androzd.youtube.app;

import android.net.Uri;

import com.google.androzd.youtube.core.async.GDataRequest;
import com.google.androzd.youtube.core.async.HttpRequester;
import com.google.androzd.youtube.core.async.Requester;
import com.google.androzd.youtube.core.converter.GDataJson;
import com.google.androzd.youtube.core.converter.VastParser;
import com.google.androzd.youtube.core.model.AdTag;
import com.google.androzd.youtube.core.model.Branding;
import com.google.androzd.youtube.core.model.Page;
import com.google.androzd.youtube.core.model.Subtitle;
import com.google.androzd.youtube.core.model.UserProfile;
import com.google.androzd.youtube.core.model.VastAd;
import com.google.androzd.youtube.core.model.Video;
import com.google.androzd.youtube.core.model.VideoStreams;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.Function;

/**
 * The app's requesters, built once by the application over its HTTP client.
 */
public class Requesters {
    /**
     * Base for ad tag lookups; the constructor adds the video ID to it as a query parameter.
     */
    private static final Uri AD_TAG_URI = Uri.parse("http://ads.youtube.com/adtag");

    private final Executor executor;
    private final HttpClient httpClient;
    private final Requester<GDataRequest, Video> videoRequester;
    private final Requester<GDataRequest, VideoStreams> streamsRequester;
    private final Requester<GDataRequest, Page<Video>> videoPageRequester;
    private final Requester<GDataRequest, Branding> brandingRequester;
    private final Requester<GDataRequest, List<Subtitle.Track>> subtitleTracksRequester;
    private final Requester<Uri, Subtitle> subtitleRequester;
    private final Requester<GDataRequest, UserProfile> myProfileRequester;
    private final Requester<String, AdTag> adTagRequester;
    private final Requester<Uri, VastAd> vastAdRequester;
    private final Requester<Uri, Void> pingRequester;

    /**
     * The parsing of a response body into a result.
     */
    private interface Parser<S> {
        /**
         * Declared to throw Exception so that parsers throwing checked exceptions fit as method
         * references, which Function's apply does not allow.
         */
        S parse(String body) throws Exception;
    }

    public Requesters(HttpClient httpClient) {
        this.httpClient = httpClient;
        // A cached pool makes threads as requests need them and reuses idle ones, and daemon
        // threads don't keep the process alive. Both executor and httpClient must be set before
        // the requesters below are built, because http reads these fields when it creates each
        // HttpRequester.
        this.executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "requester");
            thread.setDaemon(true);
            return thread;
        });
        videoRequester = gdata(GDataJson::videoEntry);
        streamsRequester = gdata(GDataJson::streams);
        videoPageRequester = gdata(GDataJson::videoPage);
        brandingRequester = gdata(GDataJson::branding);
        subtitleTracksRequester = gdata(GDataJson::subtitleTracks);
        myProfileRequester = gdata(GDataJson::profile);
        // These plain URI requesters send the GET to the URI as given, with no auth header.
        subtitleRequester = http(uri -> new HttpGet(uri.toString()), GDataJson::subtitle);
        vastAdRequester = http(uri -> new HttpGet(uri.toString()), VastParser::parse);
        // The ping's response body is ignored, so its result is always null.
        pingRequester = http(uri -> new HttpGet(uri.toString()), body -> null);
        // appendQueryParameter encodes the ID, so for the ID abc the GET goes to the base URI with
        // video_id=abc in its query.
        adTagRequester = http(videoId -> new HttpGet(AD_TAG_URI.buildUpon()
                .appendQueryParameter("video_id", videoId).build().toString()), GDataJson::adTag);
    }

    /** A GET of the request's URI, signed with the user's token when it has one. */
    private <S> Requester<GDataRequest, S> gdata(Parser<S> parser) {
        return http(request -> {
            HttpGet get = new HttpGet(request.uri.toString());
            // A request without userAuth is sent unsigned; with one, the header value is the fixed
            // prefix followed by its authToken.
            if (request.userAuth != null) {
                get.setHeader("Authorization", "GoogleLogin auth=" + request.userAuth.authToken);
            }
            return get;
        }, parser);
    }

    private <R, S> Requester<R, S> http(final Function<R, HttpUriRequest> toHttp,
            final Parser<S> parser) {
        // Adapts the function and the parser to HttpRequester.Converter: createRequest builds the
        // outgoing request, and convertResponse hands the body text to the parser and lets its
        // exceptions pass through.
        return new HttpRequester<R, S>(executor, httpClient, new HttpRequester.Converter<R, S>() {
            public HttpUriRequest createRequest(R request) {
                return toHttp.apply(request);
            }

            public S convertResponse(String body) throws Exception {
                return parser.parse(body);
            }
        });
    }

    public Requester<GDataRequest, Video> getVideoRequester() {
        return videoRequester;
    }

    public Requester<GDataRequest, VideoStreams> getStreamsRequester() {
        return streamsRequester;
    }

    /** Pages of search results and related videos. */
    public Requester<GDataRequest, Page<Video>> getVideoPageRequester() {
        return videoPageRequester;
    }

    /**
     * Returns the same instance as getVideoPageRequester, so playlist feeds are parsed by
     * GDataJson::videoPage as well.
     */
    public Requester<GDataRequest, Page<Video>> getPlaylistVideosRequester() {
        return videoPageRequester;
    }

    /** Playlists of the signed-in user: the request carries the user's auth. */
    public Requester<GDataRequest, Page<Video>> getMyPlaylistVideosRequester() {
        // This is also the shared page requester; the auth header comes from the request's
        // userAuth in gdata, not from a separate requester.
        return videoPageRequester;
    }

    public Requester<GDataRequest, Branding> getBrandingRequester() {
        return brandingRequester;
    }

    public Requester<GDataRequest, List<Subtitle.Track>> getSubtitleTracksRequester() {
        return subtitleTracksRequester;
    }

    public Requester<Uri, Subtitle> getSubtitleRequester() {
        return subtitleRequester;
    }

    public Requester<GDataRequest, UserProfile> getMyProfileRequester() {
        return myProfileRequester;
    }

    public Requester<String, AdTag> getAdTagRequester() {
        return adTagRequester;
    }

    public Requester<Uri, VastAd> getVastAdRequester() {
        return vastAdRequester;
    }

    public Requester<Uri, Void> getPingRequester() {
        return pingRequester;
    }
}
