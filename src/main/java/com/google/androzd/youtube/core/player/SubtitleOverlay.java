/*
 * Shows subtitle text in a bold white caption box with a translucent black background, docked at
 * the bottom of the player. install() must run once: it adds the overlay to the player and
 * registers a Handler wrapping this object, so handleMessage gets player messages. Message 5 shows
 * the subtitle line for the position in arg1, and messages 4, 8 and 9 hide the text. The text size
 * is a fraction of the overlay's measured width, set by setFontSizeLevel and applied on each
 * measure pass, so resizing the player rescales the captions.
 */
package com.google.androzd.youtube.core.player;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.androzd.youtube.core.model.Subtitle;
import com.google.androzd.youtube.core.utils.Preconditions;

/**
 * Displays the subtitle captions over Video.
 */
public class SubtitleOverlay extends FrameLayout implements Handler.Callback {

	private final YouTubePlayer player;
	private TextView textView;
	/**
	 * Fraction of the measured width used as the pixel text size, not a size in pixels; at the
	 * default level it equals PERCENT_FONT_SIZE.
	 */
	private float textSize;
	/**
	 * Null until setSubtitle is called; while null, every position message hides the text.
	 */
	private Subtitle subtitle;

	// Fontsize level 2 is the default (100%)
	public static final int DEFAULT_FONT_SIZE_LEVEL = 2;
	// Font scale determines increase of text size from one level to the next.
	// 1.4 is slightly smaller than the square root of 2.
	private static final float FONT_SCALE = 1.4f;
	// Unscaled text size as a fraction of the player view width.
	private static final float PERCENT_FONT_SIZE = 0.028125f;

	public SubtitleOverlay(Context context, YouTubePlayer player) {
		super(context);
		this.player = Preconditions.checkNotNull(player, "player cannot be null");
		setFontSizeLevel(DEFAULT_FONT_SIZE_LEVEL);
		// createTextView already stores the new view in textView and adds it as a child; starting
		// GONE with no text keeps the overlay empty until a position with a subtitle line arrives.
		textView = createTextView(GONE, null);
	}

	/**
	 * The caller passes visibility and text so that a replacement view keeps what the old one
	 * showed.
	 */
	private TextView createTextView(int visibility, CharSequence text) {
		textView = new TextView(getContext());
		textView.setBackgroundColor(0x88000000);
		textView.setTextColor(0xffffffff);
		textView.setIncludeFontPadding(false);
		textView.setPadding(4, 4, 4, 4);
		textView.setGravity(Gravity.CENTER_HORIZONTAL);
		textView.setTypeface(Typeface.DEFAULT_BOLD);
		textView.setVisibility(visibility);
		textView.setText(text);
		addView(textView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		return textView;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int width = getMeasuredWidth();
		// Pixel sizes are compared as ints: with textSize 0.028125 and width 640 the target is 18
		// px, and if the current view shows a larger size it is replaced by a fresh one before the
		// new size is set.
		if ((int) (textSize * width) < (int) textView.getTextSize()) {
			// recreate the view when the text has to shrink
			removeView(textView);
			// Both arguments are read from the removed view before the field is reassigned, so
			// visibility and text carry over.
			textView = createTextView(textView.getVisibility(), textView.getText());
		}

		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * width);
		// The child is measured again because its text size changed after super.onMeasure had
		// measured it.
		measureChild(textView, widthMeasureSpec, heightMeasureSpec);
	}

	public void install() {    
		// Layout this overlay to be centered horizontally and docked at the bottom
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.bottomMargin = 32;
		player.addView(this, lp);
		// Handler(Callback) binds to the calling thread's looper, so install must run on a looper
		// thread such as the UI thread, and messages are handled there.
		player.addListener(new Handler(this));
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
            case 5:
                if (subtitle != null) {
                    // arg1 is the position handed to getTextAt; a null line falls through and
                    // hides the text so no old caption stays on screen.
                    String text = subtitle.getTextAt(msg.arg1);
                    if (text != null) {
                        textView.setText(text);
                        textView.setVisibility(VISIBLE);
                        return true;
                    }
                }
                textView.setVisibility(GONE);
                return true;
			case 4:
			case 8:
			case 9:
				textView.setVisibility(GONE);
				return true;
		}
		// Returning false lets the Handler run its own handleMessage for all other codes.
		return false;
	}

	/**
	 * See {@link #DEFAULT_FONT_SIZE_LEVEL}.
	 * @param level Fontsize level.
	 */
	public void setFontSizeLevel(int level) {
		// Each level above 2 multiplies the fraction by 1.4 and each level below divides by it:
		// level 3 gives 0.028125 * 1.4 = 0.039375 of the width, level 1 about 0.0201.
		// requestLayout makes onMeasure apply it.
		this.textSize = PERCENT_FONT_SIZE * (float) Math.pow(FONT_SCALE, level - DEFAULT_FONT_SIZE_LEVEL);
		requestLayout();
	}

	public void setSubtitle(Subtitle subtitle) {
		this.subtitle = subtitle;
	}
	
	public Subtitle getSubtitle() {
		return subtitle;
	}
}
