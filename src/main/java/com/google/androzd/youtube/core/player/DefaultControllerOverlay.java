/*
 * Draws the player controls over the video: a time bar, HQ, CC and fullscreen buttons, a
 * play/pause indicator and next/previous buttons, plus the loading, error, replay and continue
 * status views. install adds it to the player and registers a Handler, so player state messages
 * arrive in handleMessage, which sets the paused, ended and error flags and reveals the controls.
 * Touches and keys show hidden controls. A tap toggles playback, a double tap toggles fullscreen
 * and a horizontal swipe moves next or previous. All controls share one hide animation whose end
 * hides them all. updateButtons works out which controls are visible from the flags, and onLayout
 * positions every child by hand.
 */
package com.google.androzd.youtube.core.player;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.androzd.youtube.R;
import com.google.androzd.youtube.core.Analytics;
import com.google.androzd.youtube.core.L;
import com.google.androzd.youtube.core.utils.Preconditions;
import com.google.androzd.youtube.core.utils.Util;

public class DefaultControllerOverlay extends FrameLayout implements Handler.Callback,
    View.OnClickListener, Animation.AnimationListener, ControllerOverlay, TimeBar.Listener {

  /**
   * Horizontal gap in pixels between the screen centre and the previous and next buttons, when no
   * error is showing.
   */
  public static final int NEXT_PREVIOUS_H_DELTA = 64;

  protected final YouTubePlayer player;

  private final Analytics analytics;

  private final TimeBar timeBar;

  private final ImageButton previousButton;
  private final ImageButton nextButton;

  private final ImageButton ccButton;
  private final ImageButton hqButton;
  private final ImageButton fullscreenButton;

  private final ImageView continueView;
  private final ImageView replayView;

  private final TextView errorView;
  private final LinearLayout loadingView;

  private final ImageView playPauseButton;
  /**
   * Distance up from the bottom edge to the centre line of the play/pause indicator, the previous
   * and next buttons, and the replay and continue views.
   */
  private final int playbackButtonsHDelta;

  /**
   * One animation instance is shared by every control, so its end fires once and hides all of them
   * together.
   */
  private Animation hideAnimation;

  /**
   * Position of the last ACTION_DOWN, kept so that ACTION_UP can measure the swipe.
   */
  private int lastDownX;
  private int lastDownY;
  /**
   * Time of the last tap that did not complete a double tap; it is reset to 0 after a double tap,
   * so a third quick tap starts a new pair.
   */
  private long lastDownTime;
  /**
   * Must be non-null before onToggleFullscreen, onNext or onPrevious run; every caller checks this
   * first.
   */
  private ControllerOverlay.Listener listener;

  private boolean ended;
  private boolean paused;
  private boolean hidden;
  private boolean error;
  private boolean canRetry;

  /**
   * The one status view shown (error, replay or continue), or null for none; onLayout positions
   * it.
   */
  private View statusView;

  private boolean hasNext;
  private boolean hasPrevious;
  private boolean hasCC;
  private boolean hasFullscreen;
  
  private boolean supportsQualityToggle;
  
  private boolean ad;

  public DefaultControllerOverlay(Context context, YouTubePlayer player,
      Analytics analytics) {
    super(context);

    this.player = Preconditions.checkNotNull(player, "player cannot be null");
    this.analytics = Preconditions.checkNotNull(analytics,
        "analytics cannot be null");
    // Starts as ended, so play/pause, HQ and CC stay hidden until a playing message arrives.
    ended = true;

    FrameLayout.LayoutParams wrapParams = new FrameLayout.LayoutParams(
        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    FrameLayout.LayoutParams fillParams = new FrameLayout.LayoutParams(
        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

    LayoutInflater inflater = LayoutInflater.from(context);

    playbackButtonsHDelta = (int) getResources().getDimension(
        R.dimen.playback_buttons_h_delta);

    timeBar = new TimeBar(context, this);
    addView(timeBar, wrapParams);

    loadingView = new LinearLayout(context);
    loadingView.setOrientation(LinearLayout.VERTICAL);
    loadingView.setGravity(Gravity.CENTER_HORIZONTAL);
    ProgressBar progressBar = new ProgressBar(context);
    progressBar.setIndeterminate(true);
    loadingView.addView(progressBar, wrapParams);
    TextView loadingText = new TextView(context);
    loadingText.setText(R.string.loading);
    loadingView.addView(loadingText, wrapParams);
    // Children are drawn in the order they are added, so later views sit on top.
    addView(loadingView, wrapParams);

    replayView = new ImageView(context);
    replayView.setImageResource(R.drawable.ic_replay_64dp_wht);
    replayView.setBackgroundResource(R.drawable.black_circle);
    replayView.setScaleType(ScaleType.CENTER);
    replayView.setFocusable(true);
    replayView.setClickable(true);
    replayView.setOnClickListener(this);
    addView(replayView, wrapParams);

    continueView = new ImageView(context);
    continueView.setImageResource(R.drawable.ic_continue_64dp_wht);
    continueView.setBackgroundResource(R.drawable.black_circle);
    continueView.setScaleType(ScaleType.CENTER);
    continueView.setFocusable(true);
    continueView.setClickable(true);
    continueView.setOnClickListener(this);
    addView(continueView, wrapParams);

    hqButton = (ImageButton) inflater.inflate(R.layout.control, this, false);
    hqButton.setImageResource(R.drawable.ic_hq);
    hqButton.setOnClickListener(this);
    addView(hqButton, wrapParams);

    ccButton = (ImageButton) inflater.inflate(R.layout.control, this, false);
    ccButton.setImageResource(R.drawable.ic_cc_off);
    ccButton.setOnClickListener(this);
    ccButton.setVisibility(GONE);
    addView(ccButton, wrapParams);

    fullscreenButton = (ImageButton) inflater.inflate(R.layout.control, this,
        false);
    fullscreenButton.setImageResource(R.drawable.ic_fullscreen);
    fullscreenButton.setOnClickListener(this);
    hasFullscreen = true;
    addView(fullscreenButton, wrapParams);

    playPauseButton = new ImageView(context);
    playPauseButton.setImageResource(R.drawable.ic_pause_96dp_wht);
    playPauseButton.setBackgroundResource(R.drawable.black_circle);
    playPauseButton.setScaleType(ScaleType.CENTER);
    addView(playPauseButton, wrapParams);

    errorView = new TextView(context);
    errorView.setGravity(Gravity.CENTER);
    errorView.setBackgroundColor(0xCC000000);
    errorView.setTextColor(Color.WHITE);
    // Fills the overlay, covering the time bar and buttons added before it. The next and previous
    // buttons are added after it, so they stay on top of it.
    addView(errorView, fillParams);

    nextButton = (ImageButton) inflater.inflate(R.layout.control, this, false);
    nextButton.setImageResource(R.drawable.ic_next);
    nextButton.setOnClickListener(this);
    addView(nextButton, wrapParams);

    previousButton = (ImageButton) inflater
        .inflate(R.layout.control, this, false);
    previousButton.setImageResource(R.drawable.ic_previous);
    previousButton.setOnClickListener(this);
    addView(previousButton, wrapParams);

    hideAnimation = AnimationUtils.loadAnimation(context, R.anim.controller_hide);
    hideAnimation.setAnimationListener(this);

    // Turns on this view's own drawing pass, which FrameLayout skips by default.
    setWillNotDraw(false);
  }

  @Override
  public void setListener(ControllerOverlay.Listener listener) {
    this.listener = listener;
  }

  @Override
  public void install() {
    player.addView(this, new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.MATCH_PARENT,
        RelativeLayout.LayoutParams.MATCH_PARENT));
    // Player state changes now reach handleMessage on this Handler's thread.
    player.addListener(new Handler(this));
    // Controls start hidden, so the first touch reveals them.
    hideControls();
  }

  private void hideControls() {
    timeBar.setVisibility(GONE);
    hqButton.setVisibility(GONE);
    ccButton.setVisibility(GONE);
    fullscreenButton.setVisibility(GONE);
    nextButton.setVisibility(GONE);
    previousButton.setVisibility(GONE);
    playPauseButton.setVisibility(GONE);

    // Making the overlay focusable while hidden lets key presses reach onKeyDown, which reveals
    // the controls again.
    hidden = true;
    setFocusable(true);
    requestFocus();

    if (listener != null) {
      listener.onHidden();
    }
  }

  @Override
  public void showControls() {
    hidden = false;

    timeBar.setVisibility(VISIBLE);

    // Must follow the hidden = false above, because updateButtons does nothing while hidden.
    updateButtons();
    // Stops any hide animation still running, so its end cannot hide the controls that were just
    // shown.
    cancelHiding();

    setFocusable(false);

    if (listener != null) {
      listener.onShown();
    }
  }

  @Override
  public void showLoading() {
    loadingView.setVisibility(VISIBLE);
  }

  @Override
  public void hideLoading() {
    loadingView.setVisibility(GONE);
  }

  @Override
  public void showReplay() {
    showStatusView(replayView);
  }

  @Override
  public void showContinue() {
    showStatusView(continueView);
  }

  private void showStatusView(View v) {
    // At most one of the three status views is visible; passing null hides all of them. The
    // loading view is managed separately.
    statusView = v;

    errorView.setVisibility(statusView == errorView ? VISIBLE : GONE);
    replayView.setVisibility(statusView == replayView ? VISIBLE : GONE);
    continueView.setVisibility(statusView == continueView ? VISIBLE : GONE);
  }

  private void maybeStartHiding() {
    // While paused the controls stay up; they fade only during playback or after it ends.
    if (!paused) {
      startHideAnimation(timeBar);
      startHideAnimation(hqButton);
      startHideAnimation(ccButton);
      startHideAnimation(fullscreenButton);
      startHideAnimation(playPauseButton);
      startHideAnimation(nextButton);
      startHideAnimation(previousButton);
    }
  }

  private void startHideAnimation(View v) {
    // Views that are already GONE are skipped, so only visible controls fade.
    if (v.getVisibility() == VISIBLE) {
      v.startAnimation(hideAnimation);
    }
  }

  private void cancelHiding() {
    timeBar.setAnimation(null);
    hqButton.setAnimation(null);
    ccButton.setAnimation(null);
    fullscreenButton.setAnimation(null);
    nextButton.setAnimation(null);
    previousButton.setAnimation(null);
    playPauseButton.setAnimation(null);
  }

  @Override
  public void setStyle(Style style) {
    // Ad style shows only the progress, with no buffered range and no scrubber, so the user cannot
    // seek inside an ad.
    ad = style.ad;
    timeBar.setProgressColor(style.progressColor);
    timeBar.setShowBuffered(!ad);
    timeBar.setShowScrubber(!ad);
  }

  @Override
  public void onAnimationStart(Animation animation) {
  }

  @Override
  public void onAnimationRepeat(Animation animation) {
  }

  @Override
  public void onAnimationEnd(Animation animation) {
    // Runs when the shared animation finishes and hides every control, not only the animated ones.
    hideControls();
  }

  @Override
  public void setSupportsQualityToggle(boolean supportsQualityToggle) {
    this.supportsQualityToggle = supportsQualityToggle;
    updateButtons();
  }

  public boolean isHQ() {
    return hqButton.isSelected();
  }

  @Override
  public void setHQ(boolean on) {
    hqButton.setSelected(on);
  }

  @Override
  public void setCC(boolean on) {
    ccButton.setSelected(on);
  }

  @Override
  public void setFullscreen(boolean on) {
    fullscreenButton.setSelected(on);
  }

  @Override
  public void setShowCC(boolean show) {
    hasCC = show;
    // While hidden this only records the flag; it is applied at the next showControls. The same
    // holds for the other setShow methods.
    updateButtons();
  }

  @Override
  public void setShowFullscreen(boolean show) {
    hasFullscreen = show;
    updateButtons();
  }

  @Override
  public void setShowNext(boolean show) {
    hasNext = show;
    updateButtons();
  }

  @Override
  public void setShowPrevious(boolean show) {
    hasPrevious = show;
    updateButtons();
  }

  public void setMinimal(boolean isMinimal) {
  }

  @Override
  public void resetTime() {
    timeBar.resetTime();
  }

  private void onToggleFullscreen() {
    // Flips the button's selected state first, so the listener receives the new fullscreen state.
    boolean toFullscreen = !fullscreenButton.isSelected();
    fullscreenButton.setSelected(toFullscreen);
    listener.onToggleFullscreen(toFullscreen);
  }

  private void onNext() {
    hideControls();
    // The time bar is reset before the listener runs, so old progress is not shown for the next
    // video.
    resetTime();
    listener.onNext();
  }

  private void onPrevious() {
    hideControls();
    resetTime();
    listener.onPrevious();
  }

  @Override
  public void onClick(View view) {
    // Without a listener no click has any effect, and the fullscreen button does not change state.
    if (listener == null) {
      return;
    }
    if (view == hqButton) {
      listener.onHQ();
    } else if (view == ccButton) {
      listener.onCC();
    } else if (view == fullscreenButton) {
      // Records "ButtonOn" when entering fullscreen and "ButtonOff" when leaving, based on the
      // state before the toggle.
      analytics.trackEvent("Fullscreen", "Button"
          + (fullscreenButton.isSelected() ? "Off" : "On"));
      onToggleFullscreen();
    } else if (view == nextButton) {
      onNext();
    } else if (view == previousButton) {
      onPrevious();
    } else if (view == replayView) {
      listener.onReplay();
    } else if (view == continueView) {
      listener.onContinue();
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    // Runs only when the FrameLayout did not consume the event itself; the method returns true in
    // every case so that later events of the gesture keep arriving.
    if (!super.onTouchEvent(ev)) {
      int x = (int) ev.getX();
      int y = (int) ev.getY();
      // Only ACTION_DOWN updates the stored start point; other actions keep the previous one.
      lastDownX = ev.getAction() == MotionEvent.ACTION_DOWN ? x : lastDownX;
      lastDownY = ev.getAction() == MotionEvent.ACTION_DOWN ? y : lastDownY;

      if (hidden) {
        // While hidden any touch just reveals the controls, with no play/pause toggle and no
        // swipe.
        showControls();
      } else {
        switch (ev.getAction()) {
          case MotionEvent.ACTION_DOWN:
            cancelHiding();
            long now = System.currentTimeMillis();
            // A second tap within 250 ms counts as a double tap
            if (now - lastDownTime < 250 && listener != null) {
              // Clearing the time stops a third quick tap from being read as another double tap.
              lastDownTime = 0;
              if (hasFullscreen) {
                analytics.trackEvent("Fullscreen",
                    "DoubleTap" + (fullscreenButton.isSelected() ? "Off" : "On"));
                onToggleFullscreen();
              }
            } else {
              lastDownTime = now;
            }
            // Once playback has ended, a tap leaves the player alone; the replay view handles a
            // restart instead.
            if (!ended) {
              if (player.isPlaying()) {
                player.pauseVideo();
              } else {
                player.playVideo();
              }
            }
            break;
          case MotionEvent.ACTION_UP:
            int dx = lastDownX - x;
            int dy = lastDownY - y;

            if (listener != null) {
              // A mostly horizontal swipe moves to the next or previous video
              if (Math.abs(dx) > Math.abs(dy) + 75) {
                if (dx > 0) {
                  onNext();
                } else {
                  onPrevious();
                }
              } else if (error) {
                if (canRetry) {
                  listener.onRetry();
                }
              }
            }

            // After every touch ends, the controls start fading unless playback is paused.
            maybeStartHiding();
            break;
        }
      }
    }
    return true;
  }

  @Override
  public boolean handleMessage(Message msg) {
    boolean consumed = true;
    switch (msg.what) {
      case 2: // playing
        paused = false;
        ended = false;
        error = false;
        showControls();
        maybeStartHiding();
        // Clears any replay, continue or error view left from earlier.
        hideStatus();
        break;
      case 3: // paused
        paused = true;
        showControls();
        hideStatus();
        break;
      case 4: // ended
        // Clears the buffered range, but paused stays false, so the controls can still fade after
        // the video ends.
        timeBar.setBufferedPercent(0);
        paused = false;
        ended = true;
        showControls();
        break;
      case 6: // loading started
        showLoading();
        break;
      case 8:
        // Sets the same flags as ended but leaves the buffered range as it is.
        paused = false;
        ended = true;
        showControls();
        break;
      case 9: // error
        // Marking the error before showControls hides play/pause, HQ and CC, and onLayout moves
        // next and previous out to the sides.
        paused = false;
        ended = true;
        error = true;
        showControls();
        handlePlayerError(msg.arg1, msg.arg2);
        break;
      case 5: // time update
        // Updates are dropped while the user is dragging, so the bar does not jump away from the
        // finger.
        if (!timeBar.isScrubbing()) {
          timeBar.setTime(msg.arg1, (Integer) msg.obj, msg.arg2);
        }
        break;
      case 7: // loading finished
        hideLoading();
        break;
      default:
        // Unknown codes are returned as unhandled.
        consumed = false;
    }
    return consumed;
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    L.t();

    int width = r - l;

    int hqWidth, ccWidth, fullscreenWidth;

    // Each side button is a square as tall as the time bar. For example, with a bar height of 40
    // and HQ, CC and fullscreen all shown, the time bar gets 80 px of left padding and 40 px of
    // right padding.
    int height = timeBar.getBarHeight();
    int buttonsTop = b - height;
    hqWidth = ccWidth = fullscreenWidth = 0;
    if (hqButton.getVisibility() != GONE) {
      hqButton.layout(l, buttonsTop, l + height, b);
      hqWidth = height;
    }
    if (ccButton.getVisibility() != GONE) {
      ccButton.layout(l + hqWidth, buttonsTop, l + hqWidth + height,
          b);
      ccWidth = height;
    }
    // Depends on hasFullscreen and not on the button's visibility, so space stays reserved on the
    // right even while the controls are hidden.
    if (hasFullscreen) {
      fullscreenButton.layout(width - height, buttonsTop, width, b);
      fullscreenWidth = height;
    }

    timeBar.setPadding(hqWidth + ccWidth, 0, fullscreenWidth, 0);
    timeBar.layout(l, b - timeBar.getPreferredHeight(), r, b);

    int centerW = l + width / 2;

    int y = b - playbackButtonsHDelta;
    int w = playPauseButton.getMeasuredWidth();
    int h = playPauseButton.getMeasuredHeight();
    playPauseButton.layout(centerW - w / 2, y - h / 2, w / 2 + centerW, h / 2
        + y);

    // One sixth of the width. For example, at a width of 480 this is 80, so during an error the
    // previous and next buttons are centred 40 px in from each edge.
    int dPadding = (int) (width * 0.166666667f);

    w = previousButton.getMeasuredWidth();
    h = previousButton.getMeasuredHeight();
    // With no error, the previous button's right edge sits 64 px left of centre and the next
    // button's left edge 64 px right of centre.
    int x = error ? l + dPadding / 2 - w / 2 : centerW - NEXT_PREVIOUS_H_DELTA
        - w;
    y = b - playbackButtonsHDelta - h / 2;
    previousButton.layout(x, y, x + w, y + h);

    w = nextButton.getMeasuredWidth();
    h = nextButton.getMeasuredHeight();
    x = error ? r - dPadding / 2 - w / 2 : centerW + NEXT_PREVIOUS_H_DELTA;
    y = b - playbackButtonsHDelta - h / 2;
    nextButton.layout(x, y, x + w, y + h);

    // Replay and continue are centred on the play/pause line; any other status view, such as the
    // error, is centred in the whole overlay.
    if (statusView == continueView || statusView == replayView) {
      int cw = statusView.getMeasuredWidth();
      int ch = statusView.getMeasuredHeight();
      int dx = (r - l - cw) / 2;
      int dy = (b - t - playbackButtonsHDelta) - ch / 2;
      statusView.layout(dx, dy, dx + cw, dy + ch);
    } else if (statusView != null) {
      layoutCenteredView(statusView, l, t, r, b);
    }

    if (loadingView.getVisibility() == VISIBLE) {
      layoutCenteredView(loadingView, l, t, r, b);
    }
  }

  private void layoutCenteredView(View view, int l, int t, int r, int b) {
    int cw = view.getMeasuredWidth();
    int ch = view.getMeasuredHeight();
    int dx = (r - l - cw) / 2;
    int dy = (b - t - ch) / 2;
    view.layout(dx, dy, dx + cw, dy + ch);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // Measures every child so that the sizes read in onLayout are current.
    measureChildren(widthMeasureSpec, heightMeasureSpec);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // A key press while hidden reveals the controls and starts their fade right away, and the key
    // is still passed on.
    if (hidden) {
      showControls();
      maybeStartHiding();
    }

    return super.onKeyDown(keyCode, event);
  }

  protected void handlePlayerError(int message, int description) {
    boolean isRecoverable = true;
    int messageId;
    // When the network is down, that message wins over any code the player reports.
    if (!Util.isNetworkAvailable(getContext())) {
      messageId = R.string.error_network;
    } else if (message == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
      switch (description) {
        case -1005:
        case MediaPlayer.MEDIA_ERROR_IO:
          messageId = R.string.error_video;
          break;
        case -1003:
        case -1002:
          messageId = R.string.error_server;
          break;
        // Only an unsupported stream is marked as not recoverable, so no retry hint is shown and
        // no retry is offered.
        case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
          messageId = R.string.error_unplayable;
          isRecoverable = false;
          break;
        default:
          messageId = R.string.error;
          break;
      }
    } else {
      messageId = R.string.error;
    }

    showErrorMessage(messageId, isRecoverable);
  }

  public void showErrorMessage(String message, boolean isRecoverable) {
    // Side padding is one sixth of the player's width; for example, a width of 600 gives 100 px on
    // each side.
    int s = (int) (player.getMeasuredWidth() * 0.166666667f);
    errorView.setPadding(s, 10, s, 10);
    errorView.setText(message
        + (isRecoverable ? "\n\n"
            + getContext().getString(R.string.error_recoverable) : ""));
    // Only recoverable errors let a tap call onRetry.
    canRetry = isRecoverable;
    showStatusView(errorView);
  }

  @Override
  public void showErrorMessage(int messageId, boolean isRecoverable) {
    showErrorMessage(getContext().getString(messageId), isRecoverable);
  }

  @Override
  public void showErrorMessage(int messageId) {
    // Errors given without a recoverable flag are treated as not recoverable.
    showErrorMessage(messageId, false);
  }

  @Override
  public void hideStatus() {
    showStatusView(null);
  }

  private void updateButtons() {
    if (!hidden) {
      // During an ad or after playback ends, the play/pause indicator and the HQ and CC buttons
      // are hidden, while fullscreen depends only on hasFullscreen.
      boolean enabled = !ended && !ad;
      hqButton.setVisibility(enabled && supportsQualityToggle ? VISIBLE : GONE);
      ccButton.setVisibility(enabled && hasCC ? VISIBLE : GONE);
      fullscreenButton.setVisibility(hasFullscreen ? VISIBLE : GONE);

      playPauseButton.setImageResource(paused ? R.drawable.ic_continue_64dp_wht
          : R.drawable.ic_pause_96dp_wht);
      playPauseButton.setVisibility(enabled ? VISIBLE : GONE);

      // Next and previous stay available after playback ends, and only ads hide them.
      nextButton.setVisibility(!ad && hasNext ? VISIBLE : GONE);
      previousButton.setVisibility(!ad && hasPrevious ? VISIBLE : GONE);
      requestLayout();
    }
  }

  @Override
  public void onScrubbingStart() {
    cancelHiding();
    // Playback is paused while the scrubber is dragged, and the fade is cancelled so the bar stays
    // up during the drag.
    player.pauseVideo();
  }

  @Override
  public void onScrubbingEnd(long time) {
    // Seeks to the dropped position and then resumes playback; the long is narrowed to an int.
    player.seekTo((int) time);
    player.playVideo();
  }
}
