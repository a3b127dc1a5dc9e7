/*
 * Builds a VideoPagedViewHelper over a real PagedListView and VideoListAdapter, with three
 * recording requesters that answer at once. It checks that init sends the related, playlist and
 * user-playlist requests through the matching requesters, in that order. Each fake records its
 * name in calls and answers with one video titled by that name, so the call order and the
 * adapter's items both show which requester served which feed.
 */
package com.google.androzd.youtube.app.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;

import com.google.androzd.youtube.app.Navigation;
import com.google.androzd.youtube.app.adapter.VideoListAdapter;
import com.google.androzd.youtube.core.Analytics;
import com.google.androzd.youtube.core.async.GDataRequest;
import com.google.androzd.youtube.core.async.GDataRequests;
import com.google.androzd.youtube.core.async.Requester;
import com.google.androzd.youtube.core.model.Page;
import com.google.androzd.youtube.core.model.UserAuth;
import com.google.androzd.youtube.core.model.Video;
import com.google.androzd.youtube.core.ui.PagedListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Which requester loads which feed, and the order of the feeds. */
@RunWith(RobolectricTestRunner.class)
public class VideoPagedViewHelperTest {
    /**
     * Requester names in call order, appended by every fake that requester() makes.
     */
    private final List<String> calls = new ArrayList<String>();

    @Test
    public void loadsEachFeedInOrderThroughItsRequester() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PagedListView view = new PagedListView(activity);
        VideoListAdapter adapter = new VideoListAdapter(activity);
        // Each requester is named after the feed it should serve, so the recorded order shows the
        // pairing.
        VideoPagedViewHelper helper = new VideoPagedViewHelper(activity, new Navigation(activity),
                view, adapter, requester("page"), requester("playlist"), requester("user"), false,
                new Analytics(), Analytics.VideoCategory.RELATED);
        Uri playlists = Uri.parse("http://gdata.youtube.com/feeds/api/playlists");
        // The related request should go to the page requester, the public playlist to the playlist
        // one, and the playlist needing UserAuth to the user one.
        helper.init(GDataRequests.getRelatedRequest("v1"),
                GDataRequests.getPlaylistVideosRequest(playlists.buildUpon().appendPath("p1").build()),
                GDataRequests.getMyPlaylistVideosRequest(playlists.buildUpon().appendPath("p2").build(),
                        new UserAuth("alice", "token")));
        // Idling the main looper runs whatever the helper queued there before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("page", "playlist", "user"), calls);
        // Three answers of one video each give three items, so items 0 and 2 show the first and
        // last requester.
        assertEquals("page", adapter.getItem(0).title);
        assertEquals("user", adapter.getItem(2).title);

        // Without loading at the end, reaching it loads no next page.
        helper.onScroll(view, 0, 3, 3);
        assertEquals(3, calls.size());
    }

    /** Answers at once with one video named after the requester, and a next page. */
    private Requester<GDataRequest, Page<Video>> requester(String name) {
        // The name is recorded before the callback runs, so the order in calls matches the order
        // of requests.
        return (request, callback) -> {
            calls.add(name);
            callback.onResponse(request, new Page<Video>(Collections.singletonList(new Video(name,
                    name, "owner", 60, false, false, false, Video.State.PLAYABLE, false, false,
                    Collections.<String>emptySet())), 20, request.uri));
        };
    }
}
