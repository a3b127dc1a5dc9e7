package com.google.androzd.youtube.app.ui;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

import com.google.androzd.youtube.app.Navigation;

/** SKELETON: the options menu shared by the tablet screens. */
public class MenuHelper {
    private final Activity activity;
    private final Navigation navigation;

    public MenuHelper(Activity activity, Navigation navigation) {
        this.activity = activity;
        this.navigation = navigation;
    }

    public void onCreateMenu(Menu menu) {
    }

    public boolean onMenuItemSelected(MenuItem item) {
        return false;
    }
}
