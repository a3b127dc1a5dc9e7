/*
 * Supplies BasePagedView with a ListView as its items view and applies the divider and choice mode
 * attributes. It forwards the adapter and item listeners to the list. It relays the list's scroll
 * events to the PagedView scroll listener.
 */
package com.google.androzd.youtube.core.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.androzd.youtube.R;
import com.google.androzd.youtube.core.adapter.ArrayListAdapter;

/**
 * A PagedView backed by a ListView.
 */
public class PagedListView extends BasePagedView implements AbsListView.OnScrollListener {

  public PagedListView(Context context) {
    this(context, null, 0);
  }

  public PagedListView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public PagedListView(Context context, AttributeSet attrs, int defStyle) {
    super(R.layout.paged_list_view, context, attrs, defStyle);

    ListView list = (ListView) itemsView;

    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PagedListView);

    // A missing divider attribute gives null, which keeps the list's existing divider.
    Drawable divider = a.getDrawable(R.styleable.PagedListView_android_divider);
    if (divider != null) {
      list.setDivider(divider);
    }

    // The default is 0, so without the attribute the check below passes and the list gets
    // CHOICE_MODE_NONE. Only a negative value leaves the mode alone. Example: 2 selects
    // CHOICE_MODE_MULTIPLE, and 5 falls through to CHOICE_MODE_NONE.
    int choiceMode = a.getInt(R.styleable.PagedListView_android_choiceMode, 0);
    if (choiceMode >= 0) {
      switch (choiceMode) {
        case 1:
          list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
          break;
        case 2:
          list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
          break;
        default:
          list.setChoiceMode(ListView.CHOICE_MODE_NONE);
      }
    }

    a.recycle();

    list.setOnScrollListener(this);
  }

  @Override
  public void setAdapter(ArrayListAdapter<?> adapter) {
    super.setAdapter(adapter);
    ((ListView) itemsView).setAdapter(adapter);
  }

  @Override
  public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
    super.setOnItemClickListener(onItemClickListener);
    ((ListView) itemsView).setOnItemClickListener(onItemClickListener);
  }

  @Override
  public void setOnItemLongClickListener(
      AdapterView.OnItemLongClickListener onItemLongClickListener) {
    super.setOnItemLongClickListener(onItemLongClickListener);
    ((ListView) itemsView).setOnItemLongClickListener(onItemLongClickListener);
  }

  /**
   * Scroll state changes are ignored, and only positions are relayed.
   */
  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
  }

  /**
   * Relays each scroll to the PagedView listener, if one is set, with this view in place of the
   * ListView.
   */
  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
      int totalItemCount) {
    if (onScrollListener != null) {
      onScrollListener.onScroll(this, firstVisibleItem, visibleItemCount, totalItemCount);
    }
  }
}
