package com.google.androzd.youtube.app;

import android.app.Activity;

/** SKELETON: moves between the app's screens. */
public class Navigation {
    protected final Activity activity;

    public Navigation(Activity activity) {
        this.activity = activity;
    }

    public void toSearch(String query) {
    }

    public void toWatch(String videoId) {
    }
}
