/*
 * Runs video searches and shows their results through a VideoPagedViewHelper that loads further
 * pages when the list is scrolled to its end. A search intent is checked, saved as a recent
 * suggestion and loaded. The current query is written to the saved state and reloaded from it in
 * onCreate, which is how a restored screen gets its results back.
 */
package com.google.androzd.youtube.app.tablet;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.view.View;

import com.google.androzd.youtube.R;
import com.google.androzd.youtube.app.Navigation;
import com.google.androzd.youtube.app.Requesters;
import com.google.androzd.youtube.app.SearchSuggestionsProvider;
import com.google.androzd.youtube.app.YouTubeApplication;
import com.google.androzd.youtube.app.adapter.VideoListAdapter;
import com.google.androzd.youtube.app.ui.VideoPagedViewHelper;
import com.google.androzd.youtube.core.Analytics;
import com.google.androzd.youtube.core.async.GDataRequests;
import com.google.androzd.youtube.core.ui.PagedView;

/** The results of the last search, paged into a grid; the query survives a restart. */
public class SearchResultsController extends YouTubeController {
    private static final String KEY_QUERY = "query";

    private VideoPagedViewHelper helper;
    private String query;

    public SearchResultsController(YouTubeApplication application, Activity activity,
            Navigation navigation, Bundle arguments) {
        super(application, activity, navigation, arguments);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.search_results;
    }

    @Override
    protected void onCreate(View view, Bundle savedInstanceState) {
        super.onCreate(view, savedInstanceState);
        Requesters requesters = application.getRequesters();
        // The true flag makes reaching the end of the list load the next page, and tapped results
        // are reported under the SEARCH category.
        helper = new VideoPagedViewHelper(activity, navigation,
                (PagedView) view.findViewById(R.id.search_results), new VideoListAdapter(activity),
                requesters.getVideoPageRequester(), requesters.getPlaylistVideosRequester(),
                requesters.getMyPlaylistVideosRequester(), true, application.getAnalytics(),
                Analytics.VideoCategory.SEARCH);
        // The saved query is null when no search ran before the state was saved, and then nothing
        // is loaded.
        if (savedInstanceState != null && savedInstanceState.getString(KEY_QUERY) != null) {
            load(savedInstanceState.getString(KEY_QUERY));
        }
    }

    /** Runs the search of an ACTION_SEARCH intent and remembers its query as a suggestion. */
    void search(Intent intent) {
        // Only an ACTION_SEARCH intent whose query is not blank runs: a query of "  cats " is
        // saved and searched as "cats", while "   " is ignored.
        String text = intent.getStringExtra(SearchManager.QUERY);
        if (!Intent.ACTION_SEARCH.equals(intent.getAction()) || text == null
                || text.trim().isEmpty()) {
            return;
        }
        new SearchRecentSuggestions(activity, SearchSuggestionsProvider.AUTHORITY,
                SearchSuggestionsProvider.MODE).saveRecentQuery(text.trim(), null);
        load(text.trim());
    }

    private void load(String text) {
        // helper.init clears the list and any pending pages, so each search starts paging afresh
        // with one request, and late answers to an earlier search are dropped.
        query = text;
        setSearchQuery(text);
        helper.init(GDataRequests.getSearchRequest(text));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_QUERY, query);
    }
}
