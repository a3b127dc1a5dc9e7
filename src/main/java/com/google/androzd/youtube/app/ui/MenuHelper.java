package com.google.androzd.youtube.app.ui;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

import com.google.androzd.youtube.R;
import com.google.androzd.youtube.app.Navigation;

/** The options menu shared by the tablet screens. */
public class MenuHelper {
    private final Activity activity;
    private final Navigation navigation;

    public MenuHelper(Activity activity, Navigation navigation) {
        this.activity = activity;
        this.navigation = navigation;
    }

    public void onCreateMenu(Menu menu) {
        // The items come from R.menu.options; onMenuItemSelected handles only menu_search.
        activity.getMenuInflater().inflate(R.menu.options, menu);
    }

    /** The search item asks the activity for search, which brings back an iconified box. */
    public boolean onMenuItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_search) {
            activity.onSearchRequested();
            return true;
        }
        // false lets the activity handle every other item.
        return false;
    }
}
