package com.google.androzd.youtube.core.transfer;

/**
 * An exception thrown during the execution of a transfer by a {@link TransferTask}.
 */
public class TransferException extends Exception {
  /**
   * When true the service marks the transfer FAILED at once instead of retrying with backoff.
   */
  public final boolean fatal;

  public TransferException(String message, boolean fatal) {
    super(message);
    this.fatal = fatal;
  }

  public TransferException(Throwable cause, boolean fatal) {
    super(cause);
    this.fatal = fatal;
  }
}
