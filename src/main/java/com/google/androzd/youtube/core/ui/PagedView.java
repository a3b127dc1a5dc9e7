package com.google.androzd.youtube.core.ui;

import android.view.View;
import android.widget.AdapterView;

import com.google.androzd.youtube.core.adapter.ArrayListAdapter;

/**
 * A view that shows paged items along with empty, loading and error states.
 */
public interface PagedView {

  /**
   * Sets the adapter for this view.
   */
  public void setAdapter(ArrayListAdapter<?> adapter);

  /**
   * Shows the empty-list message.
   */
  public void showEmpty();

  /**
   * Shows items.
   */
  public void showItems();

  /**
   * Shows a message to indicate something went wrong.
   */
  public void showError(String error);

  /**
   * Shows a message to indicate an error the user may be able to fix, with a retry option.
   */
  public void showRecoverableError(String error);

  /**
   * Shows a visual indication that this view is loading.
   */
  public void showLoading();

  /**
   * Sets the listener notified when the items are scrolled.
   */
  public void setOnScrollListener(OnScrollListener listener);

  /**
   * Sets the handler for the retry button shown with recoverable errors.
   */
  public void setOnRetryClickListener(View.OnClickListener listener);

  /**
   * Sets the handler for taps on individual items.
   */
  public void setOnItemClickListener(AdapterView.OnItemClickListener listener);

  /**
   * Sets the handler for long presses on individual items.
   */
  public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener);

  /**
   * Gets the view used for status messages.
   */
  public View getStatusView();

  /**
   * Listener for scrolling of the items of a PagedView.
   */
  public interface OnScrollListener {
    /**
     * Positions and counts are in items, as reported by the underlying list or grid.
     */
    public void onScroll(PagedView view, int firstVisibleItem, int visibleItemCount,
        int totalItemCount);
  }
}
