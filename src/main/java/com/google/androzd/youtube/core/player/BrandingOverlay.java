/*
 * Shows a logo image in the bottom-right corner of the player that opens a fixed web page when
 * tapped. It starts hidden, and callers toggle it with show and hide after install has added it to
 * the player.
 */
package com.google.androzd.youtube.core.player;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.androzd.youtube.R;
import com.google.androzd.youtube.core.utils.ExternalIntents;
import com.google.androzd.youtube.core.utils.Preconditions;

public class BrandingOverlay extends ImageView implements View.OnClickListener {
  
  private final YouTubePlayer player;
  
  public BrandingOverlay(Context context, YouTubePlayer player) {
    super(context);
    this.player = Preconditions.checkNotNull(player, "player cannot be null");
    setImageResource(R.drawable.vevo_logo);
    setOnClickListener(this);
    // Hidden until show is called, even once installed.
    hide();
  }
  
  public void install() {
    // Sized to the image and pinned to the bottom-right corner of the player.
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    player.addView(this, params);
  }

  public void hide() {
    setVisibility(GONE);
  }

  public void show() {
    setVisibility(VISIBLE);
  }

  @Override
  public void onClick(View v) {
    // The target is a fixed URI, not taken from the current video.
    ExternalIntents.viewUri(getContext(), Uri.parse("http://www.vevo.com"));
  }
}
