/*
 * Video list paging helper for a watch screen's related videos. Each loaded page is first handled
 * by the base class. If the page came from the featured playlist request held by the shared
 * WatchRelatedHelper, each of its videos is recorded in that helper's source map as coming from
 * the featured source.
 */
package com.google.androzd.youtube.app.ui;

import android.app.Activity;

import com.google.androzd.youtube.R;
import com.google.androzd.youtube.app.Navigation;
import com.google.androzd.youtube.app.adapter.VideoListAdapter;
import com.google.androzd.youtube.core.Analytics;
import com.google.androzd.youtube.core.async.GDataRequest;
import com.google.androzd.youtube.core.async.Requester;
import com.google.androzd.youtube.core.model.Page;
import com.google.androzd.youtube.core.model.Video;
import com.google.androzd.youtube.core.ui.PagedView;

import java.util.List;

class WatchRelatedPagedViewHelper extends VideoPagedViewHelper
{

  @Override
  protected void onEntries(GDataRequest gDataRequest, List<Video> videos)
  {
    super.onEntries(gDataRequest, videos);
    // Videos from the featured playlist are attributed to the featured source
    if ((this.watchRelatedHelper.featuredPlaylistRequest != null)
        && (watchRelatedHelper.featuredPlaylistRequest.pathEquals(gDataRequest)))
    {
      for (Video video : videos)
      {
        // putIfAbsent keeps any source already recorded, so a video first seen elsewhere keeps
        // that source.
        this.watchRelatedHelper.videoSources.putIfAbsent(video.id,
            R.string.analytics_source_featured);
      }
    }
  }

  /**
   * Shared with the WatchRelatedHelper that owns the featured request and the video-to-source map.
   */
  final WatchRelatedHelper watchRelatedHelper;

  WatchRelatedPagedViewHelper(WatchRelatedHelper watchRelatedHelper, Activity activity,
      Navigation navigation, PagedView pagedView, VideoListAdapter videoListAdapter,
      Requester<GDataRequest, Page<Video>> pageRequester,
      Requester<GDataRequest, Page<Video>> playlistRequester,
      Requester<GDataRequest, Page<Video>> userRequester, boolean loadsMoreAtEnd,
      Analytics analytics, Analytics.VideoCategory videoCategory)
  {
    super(activity, navigation, pagedView, videoListAdapter, pageRequester, playlistRequester,
        userRequester, loadsMoreAtEnd, analytics, videoCategory);
    this.watchRelatedHelper = watchRelatedHelper;
  }
}
