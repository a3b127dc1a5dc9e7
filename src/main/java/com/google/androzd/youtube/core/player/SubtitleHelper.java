/*
 * Drives captions for the player. init resets the overlays and asks tracksRequester for the
 * video's tracks, and the list that comes back decides whether the CC button shows. A click then
 * either clears the subtitle or picks a track, which load fetches through subtitleRequester into
 * the subtitle overlay. The videoId and tracks fields are shared by these steps and replaced on
 * each init. Answers that arrive for a video that is no longer current are dropped.
 */
package com.google.androzd.youtube.core.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.androzd.youtube.core.L;
import com.google.androzd.youtube.core.async.ActivityCallback;
import com.google.androzd.youtube.core.async.Callback;
import com.google.androzd.youtube.core.async.GDataRequest;
import com.google.androzd.youtube.core.async.GDataRequests;
import com.google.androzd.youtube.core.async.Requester;
import com.google.androzd.youtube.core.model.Subtitle;
import com.google.androzd.youtube.core.model.Video;

import java.util.List;

/**
 * Loads a video's caption tracks, shows the CC button when it has some, and turns captions on
 * (the only track, else the one the user chooses) and off.
 */
public class SubtitleHelper {
    private final Activity activity;
    private final SharedPreferences preferences;
    private final SubtitleOverlay subtitleOverlay;
    private final ControllerOverlay controllerOverlay;
    private final Requester<GDataRequest, List<Subtitle.Track>> tracksRequester;
    private final Requester<Uri, Subtitle> subtitleRequester;
    /**
     * The video whose answers are still wanted; late responses are checked against it.
     */
    private String videoId;
    /**
     * Null from init until the current video's tracks arrive; onButtonClick treats null as no
     * tracks.
     */
    private List<Subtitle.Track> tracks;

    public SubtitleHelper(Activity activity, SharedPreferences preferences,
            SubtitleOverlay subtitleOverlay, ControllerOverlay controllerOverlay,
            Requester<GDataRequest, List<Subtitle.Track>> tracksRequester,
            Requester<Uri, Subtitle> subtitleRequester) {
        this.activity = activity;
        this.preferences = preferences;
        this.subtitleOverlay = subtitleOverlay;
        this.controllerOverlay = controllerOverlay;
        this.tracksRequester = tracksRequester;
        this.subtitleRequester = subtitleRequester;
    }

    /** Starts each video with captions off and no CC button until its tracks arrive. */
    public void init(Video video) {
        videoId = video.id;
        // Clearing this before the request means a click while the request is pending turns
        // captions off, instead of using the previous video's tracks.
        tracks = null;
        show(null);
        controllerOverlay.setShowCC(false);
        tracksRequester.request(GDataRequests.getSubtitleTracksRequest(video.id),
                new ActivityCallback<>(activity, new Callback<GDataRequest, List<Subtitle.Track>>() {
                    public void onResponse(GDataRequest request, List<Subtitle.Track> response) {
                        // A response for an earlier video, arriving after init moved on, is
                        // ignored, so it can't set tracks or the CC button for the current one.
                        if (request.id.equals(videoId)) {
                            tracks = response;
                            controllerOverlay.setShowCC(!response.isEmpty());
                        }
                    }

                    public void onError(GDataRequest request, Exception exception) {
                        // On failure tracks stays null and the CC button stays hidden; the error
                        // is only logged.
                        L.e("no caption tracks for " + request.id, exception);
                    }
                }));
    }

    /**
     * Turns captions off, or on: one track loads at once; with more, the user chooses one in a
     * dialog (the saved language marked), and its language is saved.
     */
    public void onButtonClick(final String videoId) {
        // Read into a local so the dialog's listener keeps using the list it showed, even if init
        // replaces the field meanwhile.
        final List<Subtitle.Track> tracks = this.tracks;
        // A subtitle already showing makes the click a toggle off. With no tracks there is nothing
        // to turn on, so the click also just clears.
        if (subtitleOverlay.getSubtitle() != null || tracks == null || tracks.isEmpty()) {
            show(null);
            return;
        }
        if (tracks.size() == 1) {
            load(videoId, tracks.get(0));
            return;
        }
        String language = preferences.getString("subtitle_language", null);
        String[] titles = new String[tracks.size()];
        // -1 leaves no item checked when no track has the saved language. If several do, the last
        // one is checked.
        int checked = -1;
        for (int i = 0; i < titles.length; i++) {
            titles[i] = tracks.get(i).title;
            if (tracks.get(i).languageCode.equals(language)) {
                checked = i;
            }
        }
        new AlertDialog.Builder(activity).setSingleChoiceItems(titles, checked, (dialog, which) -> {
            dialog.dismiss();
            // Only a choice made in the dialog saves the language; the single-track path leaves
            // the preference alone.
            preferences.edit().putString("subtitle_language", tracks.get(which).languageCode).apply();
            load(videoId, tracks.get(which));
        }).show();
    }

    private void load(final String videoId, Subtitle.Track track) {
        subtitleRequester.request(track.uri, new ActivityCallback<>(activity,
                new Callback<Uri, Subtitle>() {
                    public void onResponse(Uri request, Subtitle response) {
                        // Compares the id passed at click time with the current one, so captions
                        // that finish loading after the user moved to another video are dropped.
                        if (videoId.equals(SubtitleHelper.this.videoId)) {
                            show(response);
                        }
                    }

                    public void onError(Uri request, Exception exception) {
                        L.e("captions failed to load: " + request, exception);
                    }
                }));
    }

    private void show(Subtitle subtitle) {
        subtitleOverlay.setSubtitle(subtitle);
        // Keeps the CC button's state in step with whether a subtitle is set.
        controllerOverlay.setCC(subtitle != null);
    }
}
