/*
 * Drives HomeActivity's search box in landscape against a StandInService started before each test
 * and stopped after it. A query is submitted through the box, and the search intent the activity
 * starts is handed back to the same activity, whose results view then loads from the service. The
 * tests cover results, taps that open WatchActivity, the empty and error states with retry,
 * paging, rotation and the suggestion of a past query.
 */
package com.google.androzd.youtube.app.tablet;

import static com.google.androzd.youtube.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.SearchView;

import com.google.androzd.youtube.R;
import com.google.androzd.youtube.TestSupport;
import com.google.androzd.youtube.core.model.Video;
import com.google.androzd.youtube.core.ui.BasePagedView;
import com.google.androzd.youtube.standin.StandInService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Searching from the home screen's box against the stand-in service. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class SearchTest {
    /**
     * Reassigned when a test restarts the service, so tearDown stops whichever instance is
     * running.
     */
    private StandInService service;
    private ActivityController<HomeActivity> home;

    @Before
    public void setUp() throws Exception {
        service = TestSupport.startService();
        home = Robolectric.buildActivity(HomeActivity.class).setup();
    }

    @After
    public void tearDown() {
        service.stop();
    }

    @Test
    public void searchShowsMatchingVideosAndTapOpensWatch() {
        submit("cat");
        BasePagedView results = results();
        // Right after submitting, before any response, the loading view must be the one shown.
        assertEquals(View.VISIBLE, results.getLoadingView().getVisibility());
        await("results", () -> results.getItemsView().getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("Funny Cat Compilation", "Cat Plays Piano"), titles());
        assertEquals("cat", box().getQuery().toString());

        AdapterView<?> items = (AdapterView<?>) results.getItemsView();
        // Position 1 is "Cat Plays Piano", and the watch intent must carry its id, v14.
        items.performItemClick(null, 1, 1);
        Intent watch = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(WatchActivity.class.getName(), watch.getComponent().getClassName());
        assertEquals("v14", watch.getStringExtra(WatchActivity.EXTRA_VIDEO_ID));
    }

    @Test
    public void showsEmptyErrorWithRetryAndNextPage() throws Exception {
        BasePagedView results = results();
        submit("zebra");
        await("empty", () -> results.getEmptyView().getVisibility() == View.VISIBLE);
        assertEquals("No videos found.", results.getEmptyText().toString());

        // With the service stopped the next request fails, which must bring up the error view and
        // its retry button.
        service.stop();
        submit("cat");
        await("error", () -> results.getErrorView().getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, results.getRetryButton().getVisibility());
        // A fresh service goes into the field so that the retry succeeds and tearDown stops this
        // instance.
        service = TestSupport.startService();
        results.getRetryButton().performClick();
        assertEquals(View.VISIBLE, results.getLoadingView().getVisibility());
        await("results after retry", () -> titles().size() == 2);

        submit("guitar");
        await("first page", () -> titles().size() == 10);
        // Exactly one request for guitar proves the first page of 10 was fetched only once.
        assertEquals(1, service.requests().stream().filter(r -> r.contains("q=guitar")).count());
        AdapterView<?> items = (AdapterView<?>) results.getItemsView();
        // Selecting the last of the 10 loaded rows must bring in the next page, 2 more rows for 12
        // in all.
        items.setSelection(9);
        await("next page", () -> titles().size() == 12);
    }

    @Test
    public void rotationKeepsResultsAndTabAndTheQueryIsSuggested() throws Exception {
        submit("cat");
        await("results", () -> titles().size() == 2);
        // Switching the qualifiers to portrait before configurationChange recreates the activity
        // in the new orientation; it must keep the first tab selected and the same two results in
        // order.
        RuntimeEnvironment.setQualifiers("port");
        home.configurationChange();
        assertEquals(0, home.get().getActionBar().getSelectedNavigationIndex());
        await("restored results", () -> titles().equals(
                Arrays.asList("Funny Cat Compilation", "Cat Plays Piano")));

        // Robolectric's SearchManager has no searchable info and its windows stay hidden, so the
        // box gets the info a device gives it and the suggestions its filter would query.
        HomeActivity activity = home.get();
        shadowOf(activity).clickMenuItem(R.id.menu_search);
        SearchableInfo info = SearchableInfo.getActivityMetaData(activity, activity.getPackageManager()
                .getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA), 0);
        SearchView box = box();
        box.setSearchableInfo(info);
        SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
        // Polls until the suggestions for "c" hold exactly one row, the earlier query "cat".
        await("suggestion", () -> searchManager.getSuggestions(info, "c").getCount() == 1);
        // A fresh cursor is fetched, since the one opened by the wait is not kept.
        box.getSuggestionsAdapter().changeCursor(searchManager.getSuggestions(info, "c"));
        AutoCompleteTextView text = box.findViewById(
                activity.getResources().getIdentifier("search_src_text", "id", "android"));
        // Clicking row 0 submits that suggestion, so the started intent must carry "cat".
        text.getOnItemClickListener().onItemClick(null, null, 0, 0);
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals("cat", search.getStringExtra(SearchManager.QUERY));
    }

    private SearchView box() {
        return home.get().getActionBar().getCustomView().findViewById(R.id.search_box);
    }

    private void submit(String query) {
        box().setQuery(query, true);
        // getNextStartedActivity takes the search intent off Robolectric's queue, and newIntent
        // delivers it to the existing activity, which then runs the search.
        home.newIntent(shadowOf(home.get()).getNextStartedActivity());
    }

    private BasePagedView results() {
        return home.get().findViewById(R.id.search_results);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<String>();
        AdapterView<?> items = (AdapterView<?>) results().getItemsView();
        for (int i = 0; i < items.getCount(); i++) {
            // Each row is read back as a Video in adapter order, so list comparisons also check
            // the order.
            titles.add(((Video) items.getItemAtPosition(i)).title);
        }
        return titles;
    }
}
