package com.google.androzd.youtube.core.player;

/**
 * Represents an exception thrown when a requested stream is unavailable.
 */
public class MissingStreamException extends Exception {

  /**
   * No detail message. Use the String constructor to say which stream is missing.
   */
  public MissingStreamException() {
    super();
  }

  public MissingStreamException(String detailMessage) {
    super(detailMessage);
  }
}
