/*
 * Interface for overlays that install themselves and accept a listener.
 */
package com.google.androzd.youtube.core.player;

public interface StatusOverlay {
  
  static interface Listener {
    
  }

  void install();

  void setListener(StatusOverlay.Listener listener);
}
