package com.google.androzd.youtube.core.tablet;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.google.androzd.youtube.core.utils.Preconditions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Host activity that organizes controllers.
 */
public abstract class ControllerActivity extends Activity {

  private final List<Controller> controllers = new ArrayList<Controller>();
  private final Map<Controller, View> views = new HashMap<Controller, View>();
  private boolean started;
  private Controller selectedController;
  private boolean upNavigationEnabled;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The action bar feature has to be requested before any content view is set, and addController
    // sets one through selectController.
    getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
    // Lets the hardware volume keys adjust media volume while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
  }

  /**
   * Adds a controller to the activity. The first added controller is selected
   * by default.
   */
  protected void addController(Controller controller, Bundle savedInstanceState) {
    Preconditions.checkNotNull(controller);

    // Inflated without a parent, so the controller's root view is only attached later by
    // setContentView.
    View view = getLayoutInflater().inflate(controller.getContentViewId(), null);
    views.put(controller, view);
    controllers.add(controller);

    Bundle controllerState = null;
    if (savedInstanceState != null) {
      // The controller was just appended, so its index is the one onSaveInstanceState used for its
      // "controller_state_" key; controllers must be re-added in the same order after a restart.
      int index = controllers.size() - 1;
      controllerState = savedInstanceState.getBundle("controller_state_" + index);
    }

    controller.onCreate(view, controllerState);
    // Only the very first controller is selected here, which means selectedController stays null
    // until something is added.
    if (controllers.size() == 1) {
      // this is the first added controller, we need to select it by default
      selectController(controller);
    }
  }

  /**
   * Returns the root view inflated to represent the specified controller.
   */
  protected final View getView(Controller controller) {
    return views.get(controller);
  }

  /**
   * Selects the current controller to be displayed.
   */
  protected void selectController(Controller controller) {
    Preconditions.checkNotNull(controller);
    Preconditions.checkArgument(controllers.contains(controller));

    // Re-selecting the current controller does nothing, so it does not get a second onStart.
    if (controller != selectedController) {
      if (selectedController != null) {
        // stop the previously selected controller
        selectedController.onStop();
      }

      selectedController = controller;

      // invalidate the action bar to show the new buttons, etc. for the
      // current state
      invalidateOptionsMenu();

      setContentView(views.get(selectedController));

      // Before the activity has started, onStart is left to the activity's own onStart so the
      // controller is not started twice.
      if (started) {
        selectedController.onStart();
      }
    }
  }

  protected void selectControllerFromExtras(Bundle extras) {
    if (extras != null) {
      // Missing, negative or out-of-range indexes are ignored and the current selection stays.
      int controllerIndex = extras.getInt("selected_controller_index", -1);
      if (controllerIndex >= 0 && controllerIndex < controllers.size()) {
        selectController(controllers.get(controllerIndex));
      }
    }
  }

  @Override
  public final void onStart() {
    super.onStart();

    // this can be null if no controllers were added
    if (selectedController != null) {
      selectedController.onStart();
    }
    started = true;
  }

  @Override
  protected final void onStop() {
    // Cleared first so that a selection made during shutdown does not start a controller. This
    // assumes a controller was added, since selectedController is otherwise null.
    started = false;
    selectedController.onStop();
    super.onStop();
  }

  @Override
  public final void onDestroy() {
    // Every controller is destroyed, not only the selected one, because each received onCreate.
    for (Controller controller : controllers) {
      controller.onDestroy();
    }
    super.onDestroy();
  }

  /**
   * Enables or disables the "Up" navigation button. Defaults to disabled.
   */
  public final void enableUpNavigation(boolean enabled) {
    upNavigationEnabled = enabled;
    ActionBar actionBar = getActionBar();
    // The mask limits the change to DISPLAY_HOME_AS_UP, so other display options stay as they are.
    actionBar.setDisplayOptions(enabled ? ActionBar.DISPLAY_HOME_AS_UP : 0, ActionBar.DISPLAY_HOME_AS_UP);
  }

  @Override
  public final boolean onSearchRequested() {
    // The controller can veto search; the system search is only launched if it returns true.
    if (selectedController.onSearchRequested()) {
      return super.onSearchRequested();
    } else {
      return false;
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    for (int i = 0; i < controllers.size(); i++) {
      Controller controller = controllers.get(i);

      Bundle controllerOutState = new Bundle();
      controller.onSaveInstanceState(controllerOutState);

      SparseArray<Parcelable> controllerUiState = new SparseArray<Parcelable>();
      // Saves the view hierarchy state even for controllers that are not currently shown, since
      // all of their views stay inflated.
      views.get(controller).saveHierarchyState(controllerUiState);
      controllerOutState.putSparseParcelableArray("controller_ui_state", controllerUiState);

      outState.putBundle("controller_state_" + i, controllerOutState);
    }

    // indexOf gives -1 when nothing is selected; selectControllerFromExtras treats -1 as nothing
    // to select.
    outState.putInt("selected_controller_index", controllers.indexOf(selectedController));
  }

  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState) {
    for (int i = 0; i < controllers.size(); i++) {
      Controller controller = controllers.get(i);

      // Relies on the same controllers having been added in the same order in onCreate; a missing
      // bundle here would fail on the next line.
      Bundle controllerState = savedInstanceState.getBundle("controller_state_" + i);
      controller.onRestoreInstanceState(controllerState);

      SparseArray<Parcelable> controllerUiState = controllerState.getSparseParcelableArray("controller_ui_state");
      views.get(controller).restoreHierarchyState(controllerUiState);
    }

    // A saved index of -1 would make get throw, so this expects a controller to have been selected
    // when the state was saved.
    selectController(controllers.get(savedInstanceState.getInt("selected_controller_index")));
  }

  // Dialog methods are delegated to the currently selected controller.

  @Override
  public final Dialog onCreateDialog(int id) {
    // Returns null while finishing so no dialog is created for an activity that is going away.
    return !isFinishing() ? selectedController.onCreateDialog(id) : null;
  }

  @Override
  public final Dialog onCreateDialog(int id, Bundle args) {
    return !isFinishing() ? selectedController.onCreateDialog(id, args) : null;
  }

  @Override
  protected final void onPrepareDialog(int id, Dialog dialog, Bundle args) {
    super.onPrepareDialog(id, dialog, args);
    selectedController.onPrepareDialog(id, dialog, args);
  }

  // Menu / options, methods delegated to the currently selected controller.

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    if (selectedController != null) {
      selectedController.onCreateOptionsMenu(menu, getMenuInflater());
    }
    // Controllers add their items first; returning true always shows the menu.
    super.onCreateOptionsMenu(menu);
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    this.selectedController.onPrepareOptionsMenu(menu);
    super.onPrepareOptionsMenu(menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Home clicks only count as Up when enabled; otherwise they go to the controller like any
    // other item.
    if (item.getItemId() == android.R.id.home && upNavigationEnabled) {
      onUpPressed();
      return true;
    } else {
      return this.selectedController.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onOptionsMenuClosed(Menu menu) {
    selectedController.onOptionsMenuClosed(menu);
  }

  /**
   * Called when the user presses the up button. This is called only when up
   * navigation is enabled.
   */
  protected void onUpPressed() {
  // do nothing
  }

  @Override
  public final void onBackPressed() {
    // The controller consumes Back by returning true; otherwise the default finishes the activity.
    if (!selectedController.onBackPressed()) {
      super.onBackPressed();
    }
  }

  protected final Controller getSelectedController() {
    return selectedController;
  }

  @Override
  public final boolean onKeyDown(int keyCode, KeyEvent event) {
    // The default key handling runs only if the controller did not consume the key.
    return selectedController.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
  }
  
  @Override
  public final boolean onKeyUp(int keyCode, KeyEvent event) {
    return selectedController.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
  }

  @Override
  protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
    selectedController.onActivityResult(requestCode, resultCode, data);
  }
  
  /**
   * Add padding to the specified controller so as to prevent the action bar overlaying the top of the view
   * @param controller the controller to add padding to.
   */
  protected final void addPaddingForActionBar(Controller controller) {
    View view = getView(controller);
    
    TypedArray actionBarSize = getTheme().obtainStyledAttributes(new int[] { android.R.attr.actionBarSize });
    // Falls back to 0 if the theme has no actionBarSize.
    int actionBarHeightPx = (int) actionBarSize.getDimension(0, 0);
    actionBarSize.recycle();
    
    // Adds to the existing top padding, so calling this twice for the same controller pads twice.
    view.setPadding(
        view.getPaddingLeft(),
        view.getPaddingTop() + actionBarHeightPx,
        view.getPaddingRight(),
        view.getPaddingBottom());
  }
}
