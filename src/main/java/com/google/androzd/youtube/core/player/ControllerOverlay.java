package com.google.androzd.youtube.core.player;

/**
 * Interface that must be implemented for overlay implementations that draw over the video.
 * The overlay is also responsible for displaying monostate views like Loading spinners
 * and error messages.
 */
public interface ControllerOverlay {
  /**
   * The look for each kind of content: an ARGB progress colour, and whether the content is an ad.
   */
  public static enum Style {
    YOUTUBE(0xFFFF2F31, false),
    AD(0xFFE8BB2B, true),
    MOVIE(0xFFC6FF33, false);
    
    public final int progressColor;
    public final boolean ad;
    
    private Style(int progressColor, boolean ad) {
      this.progressColor = progressColor;
      this.ad = ad;
    }
  }
  
  /**
   * Callbacks for user actions on the overlay and for its visibility changes.
   */
  interface Listener {
    void onShown();
    void onHidden();
    
    void onReplay();
    void onContinue();

    void onPrevious();
    void onNext();

    void onHQ();
    void onCC();
    void onToggleFullscreen(boolean fullscreen);
    void onRetry();
  }

  void setHQ(boolean hq);

  void setCC(boolean on);

  void setFullscreen(boolean on);

  void setShowNext(boolean show);

  void setShowPrevious(boolean show);

  void setShowFullscreen(boolean show);
  
  void setShowCC(boolean show);
  
  void setSupportsQualityToggle(boolean supportsQualityToggle);

  void setStyle(Style style);

  void resetTime();

  void showLoading();
  void hideLoading();

  void showControls();

  void showErrorMessage(int messageId);
  /**
   * isRetriable decides whether the user is offered a retry.
   */
  void showErrorMessage(int messageId, boolean isRetriable);
  void hideStatus();

  void showReplay();
  void showContinue();

  void setListener(Listener listener);
  
  /**
   * Attaches the overlay to the player view it draws over.
   */
  void install();
}
