package com.google.androzd.youtube.app;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;

import com.google.androzd.youtube.app.tablet.HomeActivity;
import com.google.androzd.youtube.app.tablet.WatchActivity;

/** Moves between the app's screens. */
public class Navigation {
    protected final Activity activity;

    public Navigation(Activity activity) {
        this.activity = activity;
    }

    /**
     * Shows the results for the query on the home screen; an open home screen below the current
     * one is brought back (singleTop) and gets the search through onNewIntent.
     */
    public void toSearch(String query) {
        // CLEAR_TOP finishes every screen above an existing home screen; with no home screen in
        // the task a new one is started.
        activity.startActivity(new Intent(Intent.ACTION_SEARCH, null, activity, HomeActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra(SearchManager.QUERY, query));
    }

    /**
     * Each call stacks a new watch screen, even over another watch screen.
     */
    public void toWatch(String videoId) {
        activity.startActivity(WatchActivity.createIntent(activity, videoId));
    }
}
