package com.google.androzd.youtube.app.ui;

import android.app.Activity;

import com.google.androzd.youtube.app.Navigation;
import com.google.androzd.youtube.app.adapter.VideoListAdapter;
import com.google.androzd.youtube.core.Analytics;
import com.google.androzd.youtube.core.async.GDataRequest;
import com.google.androzd.youtube.core.async.Requester;
import com.google.androzd.youtube.core.model.Video;
import com.google.androzd.youtube.core.ui.PagedView;

import java.util.List;

/** SKELETON: loads pages of video feeds into a PagedView. */
public class VideoPagedViewHelper {

    public VideoPagedViewHelper(Activity activity, Navigation navigation, PagedView pagedView,
            VideoListAdapter adapter, Requester requester1, Requester requester2,
            Requester requester3, boolean flag, Analytics analytics,
            Analytics.VideoCategory videoCategory) {
    }

    /** Clears the list and loads the first page of each feed, in order. */
    public void init(GDataRequest... requests) {
    }

    protected void onEntries(GDataRequest request, List<Video> videos) {
    }

    /** A tapped video. */
    protected void onVideoClicked(Video video) {
    }
}
