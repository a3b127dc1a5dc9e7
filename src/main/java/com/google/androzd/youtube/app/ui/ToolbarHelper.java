/*
 * Gives many views one shared click listener and stores each view's item in its tag, so the
 * listener can read the clicked item from the view.
 */
package com.google.androzd.youtube.app.ui;

import android.view.View;

public class ToolbarHelper<T>
{
  private View.OnClickListener onToolbarClickListener;

  public ToolbarHelper(View.OnClickListener onToolbarClickListener)
  {
    this.onToolbarClickListener = onToolbarClickListener;
  }

  public void attachToView(View view, T item)
  {
    view.setOnClickListener(this.onToolbarClickListener);
    view.setTag(item);
  }
}
