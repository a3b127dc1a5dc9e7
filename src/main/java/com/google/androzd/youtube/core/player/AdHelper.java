package com.google.androzd.youtube.core.player;

import android.content.SharedPreferences;
import android.net.Uri;

import com.google.androzd.youtube.core.async.Callback;
import com.google.androzd.youtube.core.async.GDataRequest;
import com.google.androzd.youtube.core.async.Requester;
import com.google.androzd.youtube.core.model.AdTag;
import com.google.androzd.youtube.core.model.VastAd;
import com.google.androzd.youtube.core.model.Video;
import com.google.androzd.youtube.core.model.VideoStreams;
import com.google.androzd.youtube.core.utils.SystemClock;

/** SKELETON: finds the pre-roll ad of a video. */
public class AdHelper {
    public AdHelper(SystemClock clock, SharedPreferences preferences,
            Requester<String, AdTag> adTagRequester, Requester<Uri, VastAd> vastAdRequester,
            Requester<GDataRequest, Video> videoRequester,
            Requester<GDataRequest, VideoStreams> streamsRequester) {
    }

    public void setPreferHQ(boolean preferHQ) {
    }

    public void request(String videoId, Callback<String, VastAd> callback) {
    }

    public void onAdEnded() {
    }
}
