package com.google.androzd.youtube.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.androzd.youtube.core.adapter.ArrayListAdapter;
import com.google.androzd.youtube.core.model.Video;

/** SKELETON: a row per video. */
public class VideoListAdapter extends ArrayListAdapter<Video> {
    private final Context context;

    public VideoListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }
}
