/*
 * Hosts the search results as a tab. A fresh launch searches with the intent that started the
 * activity, and later search intents delivered to the running activity rerun the search in the
 * same controller.
 */
package com.google.androzd.youtube.app.tablet;

import android.content.Intent;
import android.os.Bundle;

import com.google.androzd.youtube.R;
import com.google.androzd.youtube.app.Navigation;
import com.google.androzd.youtube.app.YouTubeApplication;
import com.google.androzd.youtube.core.tablet.TabbedControllersActivity;

/** The launcher screen: a tab of search results under the action bar's search box. */
public class HomeActivity extends TabbedControllersActivity {
    private SearchResultsController searchResults;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The controller gets no arguments; its query comes from intents or from its saved state.
        searchResults = new SearchResultsController((YouTubeApplication) getApplication(), this,
                new Navigation(this), null);
        addController(R.string.search_results, searchResults, savedInstanceState);
        // A restored controller reloads its own query.
        if (savedInstanceState == null) {
            searchResults.search(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newest search, and the results tab is selected
        // before the search runs.
        setIntent(intent);
        selectController(searchResults);
        searchResults.search(intent);
    }
}
