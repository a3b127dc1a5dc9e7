/*
 * Keeps a row of tabs in a LinearLayout inside a horizontal scroll view. Clicks are reported as
 * tab indexes, and a focused tab is marked selected and scrolled to the middle. A focus request
 * made before layout is held in requestedTab and carried out by onLayout, because tab positions
 * and width exist only after layout. addTab marks the row as needing layout again. Tab 0 is
 * requested from the start, so the first layout focuses it.
 */
package com.google.androzd.youtube.core.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.androzd.youtube.R;

/**
 * A horizontally scrolling row of tabs.
 */
public class TabRow extends HorizontalScrollView implements View.OnClickListener {
  private final LinearLayout tabHolder;
  private OnTabClickListener onTabClickListener;
  private OnTabFocusListener onTabFocusListener;
  private final int tabBackgroundId;
  /**
   * A value of -1 means no focus request is pending.
   */
  private int requestedTab = 0;
  private boolean needsLayout = true;

  public TabRow(Context context, AttributeSet attrs) {
    super(context, attrs);
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TabRow);
    tabBackgroundId = a.getResourceId(R.styleable.TabRow_tabBackground, 0);

    tabHolder = new LinearLayout(context);
    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
    addView(tabHolder, params);
    setHorizontalScrollBarEnabled(false);

    setFillViewport(true);

    a.recycle();
  }

  public void addTab(int labelId) {
    String label = getContext().getString(labelId);
    addTab(label);
  }

  public void addTab(String label) {
    LayoutInflater factory = LayoutInflater.from(getContext());
    // Attaching to tabHolder makes inflate return the holder, so the new tab is read back as its
    // last child. That child must be a TextView.
    factory.inflate(R.layout.tab_row_tab, tabHolder, true);
    TextView text = (TextView) tabHolder.getChildAt(tabHolder.getChildCount() - 1);
    text.setText(label);
    text.setOnClickListener(this);
    if (tabBackgroundId != 0) {
      text.setBackgroundResource(tabBackgroundId);
    }
    needsLayout = true;
  }

  @Override
  public void onClick(View view) {
    if (onTabClickListener != null) {
      // A view that is not a child of the holder gives -1 and is ignored.
      int tabIndex = tabHolder.indexOfChild(view);
      if (tabIndex >= 0) {
        onTabClickListener.onTabClicked(tabIndex);
      }
    }
  }

  public View getTabAt(int i) {
    // Child 0 is the tab holder added in the constructor.
    LinearLayout layout = (LinearLayout) getChildAt(0);
    return layout.getChildAt(i);
  }

  public int getTabCount() {
    LinearLayout layout = (LinearLayout) getChildAt(0);
    return layout.getChildCount();
  }

  public void removeAllTabs() {
    LinearLayout layout = (LinearLayout) getChildAt(0);
    layout.removeAllViews();
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    needsLayout = false;
    int tab = requestedTab;
    // The pending request is cleared before focusTab runs. The deferred focus always scrolls
    // smoothly, whatever smooth value was first passed.
    if (tab >= 0) {
      requestedTab = -1;
      focusTab(tab, true);
    }
  }

  public void focusTab(int index, boolean smooth) {
    if (needsLayout) {
      // Defer until the next layout pass.
      requestedTab = index;
    } else {
      LinearLayout layout = (LinearLayout) getChildAt(0);
      int numTabs = layout.getChildCount();
      for (int i = 0; i < numTabs; i++) {
        View child = layout.getChildAt(i);
        // Only the tab at index is marked selected. An index out of range deselects every tab and
        // skips scrolling, but the focus listener is still notified.
        child.setSelected(i == index);
      }
      View selectedChild = layout.getChildAt(index);
      if (selectedChild != null) {
        // Center the selected tab.
        int scrollPos = (selectedChild.getRight() + selectedChild.getLeft() - getWidth()) / 2;
        if (smooth) {
          smoothScrollTo(scrollPos, 0);
        } else {
          scrollTo(scrollPos, 0);
        }
      }

      if (onTabFocusListener != null) {
        onTabFocusListener.onTabFocus(index);
      }
    }
  }

  public void setOnTabClickListener(OnTabClickListener onTabClickListener) {
    this.onTabClickListener = onTabClickListener;
  }

  public void setOnTabFocusListener(OnTabFocusListener onTabFocusListener) {
    this.onTabFocusListener = onTabFocusListener;
  }

  public interface OnTabFocusListener {
    public void onTabFocus(int index);
  }

  public interface OnTabClickListener {
    public void onTabClicked(int index);
  }
}
