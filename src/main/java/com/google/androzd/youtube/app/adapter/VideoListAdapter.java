/*
 * Fills one row per video in the list: it reuses a recycled row when one is given, otherwise
 * inflates the row layout, then writes the title and a line with the duration and owner.
 */
package com.google.androzd.youtube.app.adapter;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.androzd.youtube.R;
import com.google.androzd.youtube.core.adapter.ArrayListAdapter;
import com.google.androzd.youtube.core.model.Video;

/** A row per video: its title, then its duration and owner. */
public class VideoListAdapter extends ArrayListAdapter<Video> {
    private final Context context;

    public VideoListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Passing false for attachToRoot uses the parent's layout params but leaves attaching the
        // row to the list.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.video_row, parent, false);
        // formatElapsedTime reads the duration as seconds, so a duration of 125 shows as 02:05
        // followed by the owner.
        Video video = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(video.title);
        ((TextView) row.findViewById(android.R.id.text2)).setText(
                DateUtils.formatElapsedTime(video.duration) + " · " + video.owner);
        return row;
    }
}
