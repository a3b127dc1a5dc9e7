/*
 * Static parsers that each turn a response body into one model: videos and video pages, stream
 * choices, branding, profile, subtitle tracks and lines, and ad tags. Required keys are read with
 * get methods, which throw JSONException when the key is missing, while optional ones fall back to
 * defaults through opt methods. One shared video helper serves both single entries and feed pages.
 */
package com.google.androzd.youtube.core.converter;

import android.net.Uri;

import com.google.androzd.youtube.core.model.AdTag;
import com.google.androzd.youtube.core.model.Branding;
import com.google.androzd.youtube.core.model.Page;
import com.google.androzd.youtube.core.model.Stream;
import com.google.androzd.youtube.core.model.Subtitle;
import com.google.androzd.youtube.core.model.UserProfile;
import com.google.androzd.youtube.core.model.Video;
import com.google.androzd.youtube.core.model.VideoStreams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Parses the service's JSON answers into models.
 */
public final class GDataJson {
    private GDataJson() {
    }

    /**
     * A missing monetizedCountries array gives an empty set, while a missing id throws. State
     * defaults to PLAYABLE, and valueOf throws IllegalArgumentException on a name that Video.State
     * lacks.
     */
    static Video video(JSONObject o) throws JSONException {
        Set<String> countries = new HashSet<String>();
        JSONArray monetized = o.optJSONArray("monetizedCountries");
        for (int i = 0; monetized != null && i < monetized.length(); i++) {
            countries.add(monetized.getString(i));
        }
        return new Video(o.getString("id"), o.optString("title"), o.optString("owner"),
                o.optInt("duration"), o.optBoolean("claimed"), o.optBoolean("is3d"),
                o.optBoolean("adult"), Video.State.valueOf(o.optString("state", "PLAYABLE")),
                o.optBoolean("movie"), o.optBoolean("partner"), countries);
    }

    public static Video videoEntry(String body) throws JSONException {
        return video(new JSONObject(body).getJSONObject("entry"));
    }

    /**
     * A feed with no entry array gives an empty page. totalResults defaults to the number of
     * entries parsed, so 3 entries and no totalResults give 3, and a missing next marks the last
     * page with a null nextUri.
     */
    public static Page<Video> videoPage(String body) throws JSONException {
        JSONObject feed = new JSONObject(body).getJSONObject("feed");
        List<Video> videos = new ArrayList<Video>();
        JSONArray entries = feed.optJSONArray("entry");
        for (int i = 0; entries != null && i < entries.length(); i++) {
            videos.add(video(entries.getJSONObject(i)));
        }
        String next = feed.optString("next", null);
        return new Page<Video>(videos, feed.optInt("totalResults", videos.size()),
                next == null ? null : Uri.parse(next));
    }

    /**
     * An absent hi or lo object gives a null stream; a quality name other than UNKNOWN, LOW or
     * HIGH makes valueOf throw.
     */
    private static Stream stream(JSONObject o) {
        return o == null ? null : new Stream(Uri.parse(o.optString("uri")),
                Stream.Quality.valueOf(o.optString("quality", "UNKNOWN")));
    }

    public static VideoStreams streams(String body) throws JSONException {
        JSONObject o = new JSONObject(body);
        return new VideoStreams(stream(o.optJSONObject("hi")), stream(o.optJSONObject("lo")),
                o.optBoolean("supportsQualityToggle"));
    }

    public static Branding branding(String body) throws JSONException {
        JSONObject entry = new JSONObject(body).getJSONObject("entry");
        // A missing featuredPlaylist leaves the URI null, which is the case where the related pane
        // shows no featured playlist.
        String featured = entry.optString("featuredPlaylist", null);
        return new Branding(entry.optBoolean("showPlayerLogo"),
                featured == null ? null : Uri.parse(featured));
    }

    public static UserProfile profile(String body) throws JSONException {
        JSONObject entry = new JSONObject(body).getJSONObject("entry");
        // The age key is required and must be an integer, while username is optional.
        return new UserProfile(entry.optString("username"), entry.getInt("age"));
    }

    public static List<Subtitle.Track> subtitleTracks(String body) throws JSONException {
        List<Subtitle.Track> tracks = new ArrayList<Subtitle.Track>();
        // A feed with no entry array gives an empty list, but every entry present must have a uri.
        JSONArray entries = new JSONObject(body).getJSONObject("feed").optJSONArray("entry");
        for (int i = 0; entries != null && i < entries.length(); i++) {
            JSONObject o = entries.getJSONObject(i);
            tracks.add(new Subtitle.Track(o.optString("lang"), o.optString("title"),
                    Uri.parse(o.getString("uri"))));
        }
        return tracks;
    }

    public static Subtitle subtitle(String body) throws JSONException {
        List<Subtitle.Line> lines = new ArrayList<Subtitle.Line>();
        JSONArray captions = new JSONObject(body).getJSONArray("captions");
        for (int i = 0; i < captions.length(); i++) {
            JSONObject o = captions.getJSONObject(i);
            // The end time is start plus dur, so start 1500 with dur 2000 ends at 3500. Lines keep
            // the JSON order, and Subtitle.getTextAt relies on that order being by start time.
            int start = o.getInt("start");
            lines.add(new Subtitle.Line(start, start + o.getInt("dur"), o.getString("text")));
        }
        return new Subtitle(lines);
    }

    public static AdTag adTag(String body) throws JSONException {
        // A blank body means no ad and is not parsed; it yields an AdTag with a null vastUri, as
        // does a JSON body without vast.
        String vast = body.trim().isEmpty() ? null : new JSONObject(body).optString("vast", null);
        return new AdTag(vast == null ? null : Uri.parse(vast));
    }
}
