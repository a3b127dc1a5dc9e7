/*
 * Supplies BasePagedView with a GridView as its items view, configured from XML attributes in the
 * constructor. The base class stores the adapter and item click listeners, and this class also
 * sets them on the grid. The grid's scroll events are passed on to the PagedView scroll listener
 * with this view as the source.
 */
package com.google.androzd.youtube.core.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.google.androzd.youtube.R;
import com.google.androzd.youtube.core.adapter.ArrayListAdapter;

/**
 * A PagedView backed by a GridView.
 */
public class PagedGridView extends BasePagedView implements AbsListView.OnScrollListener {

  public PagedGridView(Context context) {
    this(context, null, 0);
  }

  public PagedGridView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public PagedGridView(Context context, AttributeSet attrs, int defStyle) {
    super(R.layout.paged_grid_view, context, attrs, defStyle);

    // The fourth child of the paged_grid_view layout must be a GridView for this cast and every
    // later one.
    GridView grid = (GridView) itemsView;

    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PagedGridView);

    int verticalSpacing =
        a.getDimensionPixelOffset(R.styleable.PagedGridView_android_verticalSpacing, 0);
    grid.setVerticalSpacing(verticalSpacing);

    int horizontalSpacing =
        a.getDimensionPixelOffset(R.styleable.PagedGridView_android_horizontalSpacing, 0);
    grid.setHorizontalSpacing(horizontalSpacing);

    // Only a positive width is applied, so the -1 default leaves the grid's own column width.
    int columnWidth = a.getDimensionPixelOffset(R.styleable.PagedGridView_android_columnWidth, -1);
    if (columnWidth > 0) {
      grid.setColumnWidth(columnWidth);
    }

    // A value of -1 means the attribute is absent, and the stretch mode is left as is. Values 1 to
    // 3 map as below. Any other non-negative value, such as 0, turns stretching off.
    int stretchMode = a.getInt(R.styleable.PagedGridView_android_stretchMode, -1);
    if (stretchMode >= 0) {
      switch (stretchMode) {
        case 1:
          grid.setStretchMode(GridView.STRETCH_SPACING);
          break;
        case 2:
          grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
          break;
        case 3:
          grid.setStretchMode(GridView.STRETCH_SPACING_UNIFORM);
          break;
        default:
          grid.setStretchMode(GridView.NO_STRETCH);
      }
    }

    // Always applied, so without the attribute the grid is set to one column.
    int numColumns = a.getInt(R.styleable.PagedGridView_android_numColumns, 1);
    grid.setNumColumns(numColumns);

    // A negative value, including the -1 default, keeps the grid's current gravity.
    int gravity = a.getInt(R.styleable.PagedGridView_gridGravity, -1);
    if (gravity >= 0) {
      grid.setGravity(gravity);
    }

    a.recycle();

    grid.setOnScrollListener(this);
  }

  @Override
  public void setAdapter(ArrayListAdapter<?> adapter) {
    super.setAdapter(adapter);
    ((GridView) itemsView).setAdapter(adapter);
  }

  @Override
  public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
    super.setOnItemClickListener(onItemClickListener);
    ((GridView) itemsView).setOnItemClickListener(onItemClickListener);
  }

  @Override
  public void setOnItemLongClickListener(
      AdapterView.OnItemLongClickListener onItemLongClickListener) {
    super.setOnItemLongClickListener(onItemLongClickListener);
    ((GridView) itemsView).setOnItemLongClickListener(onItemLongClickListener);
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
  }

  /**
   * Relays each grid scroll with the same positions but with this view as the source. Nothing is
   * sent until a listener has been set.
   */
  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
      int totalItemCount) {
    if (onScrollListener != null) {
      onScrollListener.onScroll(this, firstVisibleItem, visibleItemCount, totalItemCount);
    }
  }

  public void setNumColumns(int numColumns) {
    ((GridView) itemsView).setNumColumns(numColumns);
  }

  public void setHorizontalSpacing(int horizontalSpacing) {
    ((GridView) itemsView).setHorizontalSpacing(horizontalSpacing);
  }

  public void setVerticalSpacing(int verticalSpacing) {
    ((GridView) itemsView).setVerticalSpacing(verticalSpacing);
  }
}
