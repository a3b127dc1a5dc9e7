/*
 * Button with no background that, while focused, selected or pressed, draws a red glow behind its
 * text. It does this by drawing the text five times with growing blur and then once more in plain
 * white on top. In other states only the normal button drawing runs.
 */
package com.google.androzd.youtube.app.ui;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.Button;

import com.google.androzd.youtube.R;

public final class GlowingButton extends Button
{
  /**
   * Shared across instances. The static block fills them with SOLID blurs of radius 1, 3, 5, 7 and
   * 9.
   */
  private static final BlurMaskFilter[] BLUR_FILTERS = new BlurMaskFilter[5];
  private final Rect clip = new Rect();
  private final Paint paint = new Paint();

  static
  {
    for (int i = 0; i < BLUR_FILTERS.length; i++)
      BLUR_FILTERS[i] = new BlurMaskFilter(1 + i * 2, BlurMaskFilter.Blur.SOLID);
  }

  public GlowingButton(Context context)
  {
    super(context);
    init(context);
  }

  public GlowingButton(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    init(context);
  }

  private void init(Context context)
  {
    setTextColor(context.getResources().getColorStateList(R.color.glowing_button_text));
    this.paint.setAntiAlias(true);
    this.paint.setTextAlign(Paint.Align.LEFT);
    // Removing the background leaves the glowing text as the only highlight.
    setBackgroundDrawable(null);
  }

  protected void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);
    if ((isFocused()) || (isSelected()) || (isPressed()))
    {
      String text = getText().toString();
      canvas.getClipBounds(this.clip);
      this.paint.setTextSize(getTextSize());
      this.paint.setColor(0xFFC14242);
      // Draws from the clip's left edge plus padding at the button's baseline, so each pass
      // overlays the same spot.
      int left = this.clip.left + getTotalPaddingLeft();
      int baseline = getBaseline();
      // Draw the text repeatedly with growing blur to build up the glow
      for (BlurMaskFilter blurFilter : BLUR_FILTERS)
      {
        this.paint.setMaskFilter(blurFilter);
        canvas.drawText(text, left, baseline, this.paint);
      }
      // The crisp white text is drawn last, unblurred, so it sits on top of the glow layers.
      this.paint.setMaskFilter(null);
      this.paint.setColor(Color.WHITE);
      canvas.drawText(text, left, baseline, this.paint);
    }
  }
}
