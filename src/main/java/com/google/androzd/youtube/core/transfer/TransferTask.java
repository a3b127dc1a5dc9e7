/*
 * A cancellable runnable transfer job that reports size, progress and its outcome to a Listener by
 * file path.
 */
package com.google.androzd.youtube.core.transfer;

/**
 * Operations that can be performed on a task.
 */
public interface TransferTask extends Runnable {
  public interface Listener {
    void onSize(String filePath, long size);

    void onProgress(String filePath, long position);

    void onCanceled(String filePath);

    void onCompleted(String filePath);

    void onError(String filePath, TransferException error);
  }

  void cancel();
}
