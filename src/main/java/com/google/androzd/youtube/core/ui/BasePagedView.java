/*
 * Builds a paged view from a layout whose root holds four fixed children: an empty message, a
 * loading indicator, an error panel with a retry button, and the items view. It shows exactly one
 * of them at a time. The constructor inflates that layout into a frame that fills this vertical
 * LinearLayout, reads styled attributes, and moves this view's padding onto the children.
 * Subclasses then set up the concrete items widget and forward the adapter and item listeners to
 * it. Every show method goes through switchTo.
 */
package com.google.androzd.youtube.core.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.androzd.youtube.R;
import com.google.androzd.youtube.core.adapter.ArrayListAdapter;

/**
 * Abstract base class that all pagable views derive from.
 * It implements the related interface and shows/hides the loading, empty and error screens.
 */
public abstract class BasePagedView extends LinearLayout implements PagedView {
  private FrameLayout layout;
  protected final ViewGroup mainView;
  protected final View statusView;
  protected final ViewGroup emptyView;
  protected final TextView emptyTextView;
  protected final View loadingView;
  protected final ViewGroup errorView;
  protected final TextView errorTextView;
  protected final Button retryButton;
  protected final String emptyText;
  protected final int maxItems;
  protected View itemsView;

  protected ArrayListAdapter<?> adapter;
  protected OnScrollListener onScrollListener;
  protected AdapterView.OnItemClickListener onItemClickListener;
  protected AdapterView.OnItemLongClickListener onItemLongClickListener;

  public BasePagedView(int mainViewId, Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs);

    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BasePagedView);
    emptyText = a.getString(R.styleable.BasePagedView_emptyText);

    setOrientation(VERTICAL);

    layout = new FrameLayout(context);
    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    addView(layout, params);

    LayoutInflater factory = LayoutInflater.from(context);
    mainView = (ViewGroup) factory.inflate(mainViewId, null);
    layout.addView(mainView);

    // The status view is only inflated and never added to this view. When the attribute is absent
    // the id is -1, and getStatusView returns null.
    int statusViewId = a.getResourceId(R.styleable.BasePagedView_statusViewLayout, -1);
    statusView = statusViewId > 0 ? factory.inflate(statusViewId, null) : null;

    // The inflated layout must match these indexes or the casts throw. Child 0 is a ViewGroup
    // whose first child is a TextView. Child 2 is a ViewGroup with a TextView at index 1 and a
    // Button at index 2.
    emptyView = (ViewGroup) mainView.getChildAt(0);
    emptyTextView = (TextView) emptyView.getChildAt(0);
    loadingView = mainView.getChildAt(1);
    errorView = (ViewGroup) mainView.getChildAt(2);
    errorTextView = (TextView) errorView.getChildAt(1);
    retryButton = (Button) errorView.getChildAt(2);
    itemsView = mainView.getChildAt(3);

    // Defaults to -1 when the attribute is absent, which setAdapter treats as no limit.
    maxItems = a.getInt(R.styleable.BasePagedView_maxItems, -1);

    // Move this view's padding onto the child views, then clear it here.
    int paddingLeft = getPaddingLeft();
    int paddingTop = getPaddingTop();
    int paddingRight = getPaddingRight();
    int paddingBottom = getPaddingBottom();

    // The error view gets none of this padding, and each amount is added to a child's own padding.
    // Example: with top padding 8 here, an items view already padded 4 at the top ends at 12. This
    // view's padding is then zeroed so it is not applied twice.
    addPadding(emptyView, paddingLeft, paddingTop, paddingRight, paddingBottom);
    addPadding(loadingView, paddingLeft, paddingTop, paddingRight, paddingBottom);
    addPadding(itemsView, paddingLeft, paddingTop, paddingRight, paddingBottom);

    setPadding(0, 0, 0, 0);

    // Recycled last because every attribute above is read from it, so the array must not be
    // touched afterward.
    a.recycle();
  }

  protected ViewGroup getMainView() {
    return mainView;
  }

  /**
   * Index 0 places the header above the frame in this vertical layout, so each later header goes
   * above the earlier ones.
   */
  public void addHeaderView(View header) {
    addView(header, 0);
  }

  @Override
  public void setAdapter(ArrayListAdapter<?> adapter) {
    // The adapter is only stored here, and subclasses attach it to their widget. When maxItems is
    // positive the adapter must be non-null, since setMaxItems is called on it.
    this.adapter = adapter;

    if (maxItems > 0) {
      adapter.setMaxItems(maxItems);
    }
  }

  @Override
  public final void setOnScrollListener(OnScrollListener onScrollListener) {
    this.onScrollListener = onScrollListener;
  }

  @Override
  public final void setOnRetryClickListener(OnClickListener listener) {
    retryButton.setOnClickListener(listener);
  }

  @Override
  public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
    this.onItemClickListener = onItemClickListener;
  }

  @Override
  public void setOnItemLongClickListener(
      AdapterView.OnItemLongClickListener onItemLongClickListener) {
    this.onItemLongClickListener = onItemLongClickListener;
  }

  public final ArrayListAdapter<?> getAdapter() {
    return adapter;
  }

  @Override
  public final void showEmpty() {
    // When the emptyText attribute is absent, emptyText is null and the message is cleared.
    emptyTextView.setText(emptyText);
    switchTo(emptyView);
  }

  public final void showEmpty(String text) {
    emptyTextView.setText(text);
    switchTo(emptyView);
  }

  @Override
  public final void showItems() {
    switchTo(itemsView);
  }

  @Override
  public final void showError(String error) {
    errorTextView.setText(error);
    retryButton.setVisibility(GONE);
    switchTo(errorView);
  }

  @Override
  public final void showRecoverableError(String error) {
    errorTextView.setText(error);
    retryButton.setVisibility(VISIBLE);
    switchTo(errorView);
  }

  @Override
  public final void showLoading() {
    switchTo(loadingView);
  }

  /**
   * Makes only the matching view visible and sets the other three GONE. A view that is not one of
   * the four leaves all of them hidden. The status view and headers are left untouched.
   */
  private void switchTo(View viewToShow) {
    emptyView.setVisibility(emptyView == viewToShow ? VISIBLE : GONE);
    loadingView.setVisibility(loadingView == viewToShow ? VISIBLE : GONE);
    errorView.setVisibility(errorView == viewToShow ? VISIBLE : GONE);
    itemsView.setVisibility(itemsView == viewToShow ? VISIBLE : GONE);
  }

  @Override
  public final View getStatusView() {
    return statusView;
  }

  public final View getItemsView() {
    return itemsView;
  }

  public final View getLoadingView() {
    return loadingView;
  }

  public final View getEmptyView() {
    return emptyView;
  }

  public final View getRetryButton() {
    return retryButton;
  }

  public View getErrorView() {
    return errorView;
  }

  public CharSequence getEmptyText() {
    return emptyTextView.getText();
  }

  public CharSequence getErrorText() {
    return errorTextView.getText();
  }

  private void addPadding(View view, int left, int top, int right, int bottom) {
    view.setPadding(
        view.getPaddingLeft() + left,
        view.getPaddingTop() + top,
        view.getPaddingRight() + right,
        view.getPaddingBottom() + bottom);
  }
}
