/*
 * Creates the app-wide requesters, analytics and user authorizer once, when the application
 * starts, and hands them to screens through getters, which return null if read before onCreate
 * runs.
 */
package com.google.androzd.youtube.app;

import android.content.Context;

import com.google.androzd.youtube.core.Analytics;
import com.google.androzd.youtube.core.BaseApplication;
import com.google.androzd.youtube.core.async.UserAuthorizer;

/**
 * The application: builds the requesters, analytics and the user authorizer once.
 */
public class YouTubeApplication extends BaseApplication {
    private Requesters requesters;
    private Analytics analytics;
    private UserAuthorizer userAuthorizer;

    @Override
    public void onCreate() {
        super.onCreate();
        requesters = new Requesters(getHttpClient());
        analytics = new Analytics();
        // The authorizer keeps its state in the private "youtube" preferences, the same file
        // WatchController hands to its Director.
        userAuthorizer = new UserAuthorizer(getSharedPreferences("youtube", Context.MODE_PRIVATE));
    }

    public Requesters getRequesters() {
        return requesters;
    }

    public Analytics getAnalytics() {
        return analytics;
    }

    public UserAuthorizer getUserAuthorizer() {
        return userAuthorizer;
    }
}
