/*
 * Base for a screen hosted by an activity. A subclass supplies a layout id and overrides only the
 * hooks it needs, and the activity forwards those calls while the screen is selected. Hooks that
 * return a boolean report whether the event was handled, and their default false leaves it to the
 * activity; onSearchRequested defaults to true instead. The fields give subclasses the
 * application, its context, the host activity and the screen's arguments.
 */
package com.google.androzd.youtube.core.tablet;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.google.androzd.youtube.core.BaseApplication;

/**
 * One screen of a ControllerActivity: it gets the activity's lifecycle, menu, dialog and key
 * calls while it is selected. The defaults do nothing.
 */
public abstract class Controller {
    protected final BaseApplication baseApplication;
    protected final Context applicationContext;
    protected final Activity activity;
    protected final Bundle arguments;

    protected Controller(BaseApplication baseApplication, Context applicationContext,
            Activity activity, Bundle arguments) {
        this.baseApplication = baseApplication;
        this.applicationContext = applicationContext;
        this.activity = activity;
        this.arguments = arguments;
    }

    /** The layout inflated as this controller's view. */
    protected abstract int getContentViewId();

    /**
     * Resolved through the host activity's resources rather than the application context.
     */
    protected String getString(int resId) {
        return activity.getString(resId);
    }

    protected ActionBar getActionBar() {
        return activity.getActionBar();
    }

    /**
     * Receives the view inflated from getContentViewId's layout, together with the saved state.
     */
    protected void onCreate(View view, Bundle savedInstanceState) {
    }

    protected void onStart() {
    }

    protected void onStop() {
    }

    protected void onDestroy() {
    }

    protected void onSaveInstanceState(Bundle outState) {
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    /**
     * Returning null means this controller makes no dialog for the id.
     */
    protected Dialog onCreateDialog(int id) {
        return null;
    }

    protected Dialog onCreateDialog(int id, Bundle args) {
        // The two-argument form falls back to the one-argument form, so a subclass may override
        // either; args is dropped on the way.
        return onCreateDialog(id);
    }

    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
    }

    protected void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    protected void onPrepareOptionsMenu(Menu menu) {
    }

    protected boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    protected void onOptionsMenuClosed(Menu menu) {
    }

    /**
     * False means the back press was not handled here.
     */
    protected boolean onBackPressed() {
        return false;
    }

    protected boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    protected boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Returns whether this controller consumed the result.
     */
    protected boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** True lets the system search run. */
    protected boolean onSearchRequested() {
        return true;
    }
}
