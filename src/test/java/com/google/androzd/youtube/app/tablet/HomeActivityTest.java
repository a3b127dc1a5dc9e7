/*
 * Robolectric tests of HomeActivity's action bar. In landscape the search box stays open and the
 * bar has no search menu item. In portrait the box starts collapsed behind a menu item, reopens
 * from that item or from onSearchRequested, and collapses again after the activity is stopped and
 * resumed. Submitted queries are trimmed, and blank ones start nothing.
 */
package com.google.androzd.youtube.app.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.SearchManager;
import android.view.View;
import android.widget.SearchView;

import com.google.androzd.youtube.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The launcher screen: its results tab and the search box's modes. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    @Config(qualifiers = "land")
    public void startsWithResultsTabAndOpenSearchBox() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ActionBar actionBar = activity.getActionBar();
        assertEquals(1, actionBar.getTabCount());
        assertEquals("Results", actionBar.getSelectedTab().getText());
        assertEquals(View.VISIBLE, box(activity).getVisibility());
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search));
    }

    @Test
    public void portraitBoxCollapsesAndMenuItemOrSearchKeyBringsItBack() {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity activity = home.get();
        assertEquals(View.GONE, box(activity).getVisibility());
        // A collapsed box goes with tab navigation; opening it switches the bar to standard
        // navigation.
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, activity.getActionBar().getNavigationMode());
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search));
        shadowOf(activity).clickMenuItem(R.id.menu_search);
        assertEquals(View.VISIBLE, box(activity).getVisibility());
        assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, activity.getActionBar().getNavigationMode());

        // A full stop and restart of the same instance must collapse the box that was opened
        // above.
        home.pause().stop().start().resume();
        assertEquals(View.GONE, box(activity).getVisibility());
        // The search key reaches the activity as onSearchRequested.
        assertFalse(activity.onSearchRequested());
        // The call returns false yet still opens the box.
        assertEquals(View.VISIBLE, box(activity).getVisibility());
    }

    @Test
    @Config(qualifiers = "land")
    public void blankQueriesAreIgnoredAndQueriesTrimmed() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Submitting only spaces must not start any activity, so nothing is queued.
        box(activity).setQuery("   ", true);
        assertNull(shadowOf(activity).getNextStartedActivity());
        box(activity).setQuery("  cat  ", true);
        // The started search intent carries the query with its surrounding spaces removed.
        assertEquals("cat", shadowOf(activity).getNextStartedActivity()
                .getStringExtra(SearchManager.QUERY));
    }

    private static SearchView box(HomeActivity activity) {
        // The box lives in the action bar's custom view, not in the content view, so it is looked
        // up there.
        return activity.getActionBar().getCustomView().findViewById(R.id.search_box);
    }
}
