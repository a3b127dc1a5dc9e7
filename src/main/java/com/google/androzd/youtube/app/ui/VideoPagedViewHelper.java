package com.google.androzd.youtube.app.ui;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import com.google.androzd.youtube.R;
import com.google.androzd.youtube.app.Navigation;
import com.google.androzd.youtube.app.adapter.VideoListAdapter;
import com.google.androzd.youtube.core.Analytics;
import com.google.androzd.youtube.core.L;
import com.google.androzd.youtube.core.async.ActivityCallback;
import com.google.androzd.youtube.core.async.Callback;
import com.google.androzd.youtube.core.async.GDataRequest;
import com.google.androzd.youtube.core.async.GDataRequests;
import com.google.androzd.youtube.core.async.Requester;
import com.google.androzd.youtube.core.model.Page;
import com.google.androzd.youtube.core.model.Video;
import com.google.androzd.youtube.core.ui.PagedView;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;

/**
 * Loads pages of video feeds into a PagedView: the first page of each feed in turn, then the next
 * pages as the end of the list is reached; a failed page can be retried.
 */
public class VideoPagedViewHelper implements Callback<GDataRequest, Page<Video>>,
        PagedView.OnScrollListener, AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Feeds whose path starts with this go to the playlist requester, e.g.
     * /feeds/api/playlists/abc.
     */
    private static final String PLAYLISTS_PATH = "/feeds/api/playlists/";

    protected final Activity activity;
    protected final Navigation navigation;
    protected final PagedView pagedView;
    protected final VideoListAdapter adapter;
    private final Requester<GDataRequest, Page<Video>> pageRequester;
    private final Requester<GDataRequest, Page<Video>> playlistRequester;
    private final Requester<GDataRequest, Page<Video>> userRequester;
    private final boolean loadsMoreAtEnd;
    private final Analytics analytics;
    private final Analytics.VideoCategory videoCategory;
    private final Callback<GDataRequest, Page<Video>> callback;
    /** First pages still to load, then the next pages of the feeds loaded so far. */
    private final ArrayDeque<GDataRequest> firstPages = new ArrayDeque<GDataRequest>();
    private final ArrayDeque<GDataRequest> nextPages = new ArrayDeque<GDataRequest>();
    /** The request in flight, else the one that failed last, else null. */
    private GDataRequest current;
    private boolean failed;

    /**
     * The page requester serves ordinary feeds, the playlist requester playlists and the user
     * requester any request that carries the user's auth; loadsMoreAtEnd makes reaching the end of
     * the list load the next page; a tapped video is reported to analytics under videoCategory.
     */
    public VideoPagedViewHelper(Activity activity, Navigation navigation, PagedView pagedView,
            VideoListAdapter adapter, Requester<GDataRequest, Page<Video>> pageRequester,
            Requester<GDataRequest, Page<Video>> playlistRequester,
            Requester<GDataRequest, Page<Video>> userRequester, boolean loadsMoreAtEnd,
            Analytics analytics, Analytics.VideoCategory videoCategory) {
        this.activity = activity;
        this.navigation = navigation;
        this.pagedView = pagedView;
        this.adapter = adapter;
        this.pageRequester = pageRequester;
        this.playlistRequester = playlistRequester;
        this.userRequester = userRequester;
        this.loadsMoreAtEnd = loadsMoreAtEnd;
        this.analytics = analytics;
        this.videoCategory = videoCategory;
        // Answers come back through ActivityCallback to onResponse and onError below.
        this.callback = new ActivityCallback<GDataRequest, Page<Video>>(activity, this);
        pagedView.setAdapter(adapter);
        pagedView.setOnScrollListener(this);
        pagedView.setOnItemClickListener(this);
        // A retry tap lands in onClick.
        pagedView.setOnRetryClickListener(this);
    }

    /** Clears the list and loads the first page of each feed, in order. */
    public void init(GDataRequest... requests) {
        adapter.clear();
        firstPages.clear();
        // init() with no requests leaves this empty and shows the empty view.
        firstPages.addAll(Arrays.asList(requests));
        nextPages.clear();
        // With current cleared, answers to earlier requests fail the identity check and are
        // dropped.
        current = null;
        if (firstPages.isEmpty()) {
            pagedView.showEmpty();
        } else {
            pagedView.showLoading();
            load(firstPages.poll());
        }
    }

    private void load(GDataRequest request) {
        current = request;
        failed = false;
        // The auth check comes first, so a user request uses the user requester even for a
        // playlist path.
        Requester<GDataRequest, Page<Video>> requester = request.userAuth != null ? userRequester
                : request.uri.getPath().startsWith(PLAYLISTS_PATH) ? playlistRequester
                : pageRequester;
        requester.request(request, callback);
    }

    @Override
    public void onResponse(GDataRequest request, Page<Video> page) {
        // Answers to requests made before the last init are dropped.
        if (request != current) {
            return;
        }
        // current is cleared before the next first page is loaded, which sets it again; below, a
        // null current means nothing is in flight.
        current = null;
        if (page.nextUri != null) {
            // A next page is queued only when the feed names one; with several feeds, next pages
            // run in the order their pages arrived.
            nextPages.add(GDataRequests.getNextPageRequest(request, page.nextUri));
        }
        onEntries(request, page.entries);
        if (!firstPages.isEmpty()) {
            // First pages load one at a time, each after the previous one answers.
            load(firstPages.poll());
        }
        // Items show as soon as any arrive, even while the next first page loads; empty is shown
        // only when nothing is pending.
        if (adapter.getCount() > 0) {
            pagedView.showItems();
        } else if (current == null) {
            pagedView.showEmpty();
        }
    }

    @Override
    public void onError(GDataRequest request, Exception exception) {
        if (request != current) {
            return;
        }
        L.e("Error loading " + request, exception);
        // current is kept so retry can reload it, and while it's set scrolling loads nothing more.
        failed = true;
        pagedView.showRecoverableError(activity.getString(
                exception instanceof IOException ? R.string.error_server : R.string.error));
    }

    /** Adds the videos of a loaded page to the list. */
    protected void onEntries(GDataRequest request, List<Video> videos) {
        adapter.addAll(videos);
    }

    /** Retry: reloads the page that failed. */
    @Override
    public void onClick(View view) {
        // Without a failure a tap does nothing, so a request in flight is never sent twice.
        if (failed) {
            pagedView.showLoading();
            load(current);
        }
    }

    @Override
    public void onScroll(PagedView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        // One next page at a time, only with nothing in flight or failed, and only once the last
        // item shows: 20 items, first visible 15 and 5 visible gives 20 >= 20.
        if (loadsMoreAtEnd && current == null && totalItemCount > 0
                && firstVisibleItem + visibleItemCount >= totalItemCount && !nextPages.isEmpty()) {
            load(nextPages.poll());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        onVideoClicked((Video) parent.getItemAtPosition(position));
    }

    /** A tapped video: reported to analytics, then watched. */
    protected void onVideoClicked(Video video) {
        // The category is sent as the enum constant's name, e.g. SEARCH.
        analytics.trackEvent("VideoClicked", videoCategory.name());
        navigation.toWatch(video.id);
    }
}
