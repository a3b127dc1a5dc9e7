/*
 * Base controller for tablet screens that owns a search box in the action bar and moves it between
 * expanded, iconified and disabled modes, while MenuHelper handles the rest of the options menu.
 * onCreate inflates the box and wires its listeners. onStart places it in the action bar and
 * applies the mode. onStop empties it. Every mode change goes through setSearchMode, which sets
 * the box's visibility and the tab navigation and then rebuilds the menu. onPrepareOptionsMenu
 * then keeps the search item only while the box is iconified. Submitted queries and clicked
 * suggestions both go to navigation.toSearch.
 */
package com.google.androzd.youtube.app.tablet;

import android.app.ActionBar;
import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import com.google.androzd.youtube.R;
import com.google.androzd.youtube.app.Navigation;
import com.google.androzd.youtube.app.YouTubeApplication;
import com.google.androzd.youtube.app.ui.MenuHelper;
import com.google.androzd.youtube.core.tablet.Controller;
import com.google.androzd.youtube.core.tablet.TabbedControllersActivity;
import com.google.androzd.youtube.core.utils.ExternalIntents;

public abstract class YouTubeController extends Controller
  implements View.OnFocusChangeListener, SearchView.OnCloseListener, SearchView.OnQueryTextListener, SearchView.OnSuggestionListener
{
  protected ViewGroup actionBarLayout;
  protected final Navigation navigation;
  private final MenuHelper menuHelper;
  private final SharedPreferences preferences;
  protected SearchView searchView;
  /**
   * Starts EXPANDED. onStart may turn it into ICONIFIED, and otherwise only setSearchMode writes
   * it.
   */
  private SearchMode searchMode;
  protected final YouTubeApplication application;

  protected YouTubeController(YouTubeApplication application, Activity activity, Navigation navigation, Bundle arguments)
  {
    super(application, application, activity, arguments);
    this.application = application;
    this.navigation = navigation;
    this.menuHelper = new MenuHelper(activity, this.navigation);
    // Read only in onActivityResult, for the saved "user_account" value.
    this.preferences = activity.getSharedPreferences("youtube", Context.MODE_PRIVATE);
    this.searchMode = SearchMode.EXPANDED;
  }

  protected ViewGroup createSearchBox()
  {
    // Inflated with no parent, so it gets its layout parameters only when onStart hands it to the
    // action bar.
    return (ViewGroup) this.activity.getLayoutInflater().inflate(R.layout.search_box, null);
  }

  private boolean isSearchIconifiable()
  {
    // The box collapses only in portrait inside a tabbed activity.
    return (this.activity instanceof TabbedControllersActivity) && (this.activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
  }

  protected void onCreate(View view, Bundle savedInstanceState)
  {
    super.onCreate(view, savedInstanceState);
    this.actionBarLayout = createSearchBox();
    // Must follow the assignment above, because registerSearchBox looks up the SearchView inside
    // actionBarLayout.
    registerSearchBox();
  }

  protected void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    super.onCreateOptionsMenu(menu, inflater);
    this.menuHelper.onCreateMenu(menu);
  }

  protected void onPrepareOptionsMenu(Menu menu)
  {
    super.onPrepareOptionsMenu(menu);
    // In EXPANDED or DISABLED the search item is removed. Only an iconified box gets a menu entry
    // to reopen it.
    if (this.searchMode != SearchMode.ICONIFIED)
      menu.removeItem(R.id.menu_search);
    // Items of the tab group are shown without icons
    for (int i = 0; i < menu.size(); i++)
    {
      MenuItem item = menu.getItem(i);
      if (item.getGroupId() != R.id.tab_group)
        continue;
      item.setIcon(null);
    }
  }

  public boolean onClose()
  {
    if (isSearchIconifiable())
      setSearchMode(SearchMode.ICONIFIED);
    // Returning false lets SearchView carry out its default close behaviour after the mode change.
    return false;
  }

  public void onFocusChange(View view, boolean hasFocus)
  {
    this.searchView.setQuery(this.searchView.getQuery(), false);
  }

  protected boolean onOptionsItemSelected(MenuItem item)
  {
    // When the base class handles the item, it is consumed without offering it to the menu helper.
    if (super.onOptionsItemSelected(item))
      return true;
    return this.menuHelper.onMenuItemSelected(item);
  }

  protected void onStart()
  {
    super.onStart();
    ActionBar actionBar = this.activity.getActionBar();
    actionBar.setCustomView(this.actionBarLayout, new ActionBar.LayoutParams(Gravity.RIGHT | Gravity.CENTER_VERTICAL));
    // Example: a tabbed activity in portrait with EXPANDED starts as ICONIFIED, while in landscape
    // it stays EXPANDED. An ICONIFIED mode is never expanded back here.
    if ((this.searchMode == SearchMode.EXPANDED) && (isSearchIconifiable()))
      this.searchMode = SearchMode.ICONIFIED;
    setSearchMode(this.searchMode);
  }

  protected void onStop()
  {
    super.onStop();
    // Emptying the query and dropping focus means a restarted screen shows a blank box.
    this.searchView.setQuery("", false);
    this.searchView.clearFocus();
  }

  public boolean onSuggestionClick(int position)
  {
    Cursor cursor = this.searchView.getSuggestionsAdapter().getCursor();
    // moveToPosition fails for a missing row, and returning false then leaves the click to
    // SearchView's default handling.
    if ((cursor != null) && (cursor.moveToPosition(position)))
    {
      String query = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY));
      this.navigation.toSearch(query);
      return true;
    }
    return false;
  }

  public boolean onSuggestionSelect(int position)
  {
    // Selection alone never navigates; false keeps SearchView's default behaviour.
    return false;
  }

  private void registerSearchBox()
  {
    this.searchView = ((SearchView)this.actionBarLayout.findViewById(R.id.search_box));
    this.searchView.setQueryHint(getString(R.string.search_hint));
    SearchManager searchManager = (SearchManager)this.activity.getSystemService(Context.SEARCH_SERVICE);
    // Searchable info is set only when the search service exists, and the listeners are attached
    // either way.
    if (searchManager != null)
    {
      SearchableInfo searchableInfo = searchManager.getSearchableInfo(this.activity.getComponentName());
      this.searchView.setSearchableInfo(searchableInfo);
    }
    this.searchView.setOnCloseListener(this);
    this.searchView.setOnQueryTextListener(this);
    this.searchView.setOnSuggestionListener(this);
    this.searchView.setOnQueryTextFocusChangeListener(this);
  }

  protected void setSearchMode(SearchMode searchMode)
  {
    this.searchMode = searchMode;
    if ((this.activity instanceof TabbedControllersActivity))
    {
      ActionBar actionBar = getActionBar();
      // Standard navigation while the expanded search box may be iconified, tabs otherwise
      actionBar.setNavigationMode(((searchMode == SearchMode.EXPANDED) && (isSearchIconifiable()))
          ? ActionBar.NAVIGATION_MODE_STANDARD : ActionBar.NAVIGATION_MODE_TABS);
    }
    // Both ICONIFIED and DISABLED hide the box; they differ only in whether the menu keeps its
    // search item.
    this.searchView.setVisibility((searchMode == SearchMode.EXPANDED) ? View.VISIBLE : View.GONE);
    // Rebuilding the menu reruns onPrepareOptionsMenu, which adds or drops the search item for the
    // new mode.
    this.activity.invalidateOptionsMenu();
  }

  protected void setSearchQuery(String query)
  {
    this.searchView.setQuery(query, false);
  }

  protected boolean onSearchRequested()
  {
    // Only an iconified box is expanded and focused, returning false. EXPANDED and DISABLED return
    // true and change nothing.
    if (this.searchMode == SearchMode.ICONIFIED)
    {
      setSearchMode(SearchMode.EXPANDED);
      this.searchView.requestFocus();
      return false;
    }
    return true;
  }

  public boolean onQueryTextChange(String newText)
  {
    return false;
  }

  public boolean onQueryTextSubmit(String query)
  {
    // A whitespace-only query is ignored but still returns true, so SearchView does not run its
    // own submit action.
    String trimmed = query.trim();
    if (trimmed.length() > 0)
      this.navigation.toSearch(trimmed);
    return true;
  }

  protected boolean onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // The account is null when none is saved, and the result is always reported as handled.
    ExternalIntents.onActivityResult(this.activity, requestCode, resultCode, data, this.preferences.getString("user_account", null));
    return true;
  }

  public static enum SearchMode
  {
    /**
     * Nothing in this class sets DISABLED; callers choose it through setSearchMode.
     */
    DISABLED, ICONIFIED, EXPANDED;
  }
}
