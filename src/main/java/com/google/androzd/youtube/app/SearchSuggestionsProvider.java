package com.google.androzd.youtube.app;

import android.content.SearchRecentSuggestionsProvider;

/** The recent queries offered as suggestions by the search box. */
public class SearchSuggestionsProvider extends SearchRecentSuggestionsProvider {
    public static final String AUTHORITY = "com.google.androzd.youtube.SearchSuggestionsProvider";
    /**
     * SearchResultsController saves queries with this authority and mode, so both must match what
     * the provider sets up here.
     */
    public static final int MODE = DATABASE_MODE_QUERIES;

    public SearchSuggestionsProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
