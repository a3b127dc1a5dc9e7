/*
 * Shows a translucent bar with a fixed advertisement label and the host of the current ad's
 * clickthrough URI. install places it across the top of the player, setAd fills in the host, and a
 * click anywhere on the bar is passed to the optional Listener. It starts hidden, and nothing in
 * this class makes it visible, so whoever owns it must show it.
 */
package com.google.androzd.youtube.core.player;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.androzd.youtube.R;
import com.google.androzd.youtube.core.model.VastAd;
import com.google.androzd.youtube.core.utils.Preconditions;

/**
 * Overlay for showing ad information.
 */
public final class AdOverlay extends LinearLayout implements View.OnClickListener {
  /**
   * Receives a call each time the overlay is clicked.
   */
  public static interface Listener {
    public void onAdClickthrough();
  }

  private final YouTubePlayer player;
  /**
   * May be null; clicks are then ignored.
   */
  private final Listener listener;

  private final TextView advertisementText;
  private final TextView clickthroughText;

  public AdOverlay(Context context, YouTubePlayer player, Listener listener) {
    super(context);
    this.player = Preconditions.checkNotNull(player, "player cannot be null");
    this.listener = listener;

    advertisementText = new TextView(context);
    advertisementText.setTextColor(Color.LTGRAY);
    advertisementText.setIncludeFontPadding(false);
    advertisementText.setGravity(Gravity.LEFT);
    advertisementText.setText(context.getString(R.string.advertisement));
    // The label only takes the width of its text.
    addView(advertisementText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT));
    clickthroughText = new TextView(context);
    clickthroughText.setTextColor(Color.LTGRAY);
    clickthroughText.setIncludeFontPadding(false);
    clickthroughText.setGravity(Gravity.RIGHT);
    // MATCH_PARENT here fills the width left over after the label, so right gravity pushes the
    // host text to the far end of the bar.
    addView(clickthroughText, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
        LayoutParams.WRAP_CONTENT));
    // ARGB value: black with alpha 0x88, so the video stays partly visible behind the bar.
    setBackgroundColor(0x88000000);
    setPadding(4, 4, 4, 4);
    setVisibility(GONE);
    setOnClickListener(this);
  }

  public void install() {
    // Full width and only as tall as the text, aligned to the player's top edge.
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    player.addView(this, params);
  }

  public void setAd(VastAd ad) {
    Preconditions.checkNotNull(ad);
    // Only the authority is shown, so for a clickthrough of a web page on a host with a path, only
    // the host appears; a null URI clears the text. ad must be non-null.
    clickthroughText.setText(ad.clickthroughUri != null ? ad.clickthroughUri.getAuthority() : null);
  }

  @Override
  public void onClick(View view) {
    if (listener != null) {
      listener.onAdClickthrough();
    }
  }
}
