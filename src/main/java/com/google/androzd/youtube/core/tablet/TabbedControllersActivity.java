package com.google.androzd.youtube.core.tablet;

import android.app.ActionBar;
import android.app.ActionBar.Tab;
import android.app.ActionBar.TabListener;
import android.app.FragmentTransaction;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * An activity that uses tabs to navigate between the top level controllers.
 */
public abstract class TabbedControllersActivity extends ControllerActivity implements TabListener {

  private Map<Tab, Controller> controllers;
  private ActionBar actionBar;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Runs after the base onCreate, so the action bar feature has already been requested.
    actionBar = getActionBar();
    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
    actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
        ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE);
    controllers = new HashMap<Tab, Controller>();
  }

  /**
   * Adds a controller shown under a new tab with the given title.
   */
  protected void addController(int labelResId, Controller controller, Bundle savedInstanceState) {
    Tab tab = actionBar.newTab();
    tab.setText(labelResId);
    tab.setTabListener(this);
    // Added without selecting it; selection happens through selectController when the base class
    // picks the first controller.
    actionBar.addTab(tab, false);

    controllers.put(tab, controller);

    // The tab must be mapped before this call, because the first controller is selected inside it
    // and that goes through selectController, which looks the tab up.
    super.addController(controller, savedInstanceState);
  }

  @Override
  protected void addController(Controller controller, Bundle savedInstanceState) {
    // Blocked so that every controller gets a tab; a controller without one could never be
    // selected.
    throw new RuntimeException("Use addController(titleid, controller, savedInstanceState");
  }

  @Override
  protected void selectController(Controller controller) {
    // Selection always goes through the tab. If no tab maps to the controller, nothing happens.
    for (Tab tab : controllers.keySet()) {
      Controller tabController = controllers.get(tab);
      if (tabController == controller) {
        // if the tab differs from what is currently selected, this will issue a
        // callback to onTabSelected
        actionBar.selectTab(tab);
      }
    }
  }

  @Override
  public void onTabSelected(Tab tab, FragmentTransaction ft) {
    Controller controller = controllers.get(tab);
    // The only path into the base selection, which keeps the tab bar and the shown controller in
    // step.
    super.selectController(controller);
  }

  @Override
  public void onTabReselected(Tab tab, FragmentTransaction ft) {
  // do nothing
  }

  @Override
  public void onTabUnselected(Tab tab, FragmentTransaction ft) {
  // do nothing
  }
}
