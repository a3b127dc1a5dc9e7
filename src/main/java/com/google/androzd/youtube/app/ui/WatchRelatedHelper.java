package com.google.androzd.youtube.app.ui;

import com.google.androzd.youtube.core.async.GDataRequest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** SKELETON: the related pane of the watch screen. */
public class WatchRelatedHelper {
    GDataRequest featuredPlaylistRequest;
    final Map<String, Integer> videoSources = new ConcurrentHashMap<String, Integer>();
}
