/*
 * Runs uploads as a TransferService. Each transfer becomes an UploadTask that shares the
 * application's HttpClient. A transfer may run only when its total size is under a limit read from
 * Gservices, or when isWifi() reports true. Both the client and the limit are set in onCreate.
 */
package com.google.androzd.youtube.core.transfer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gsf.Gservices;
import com.google.androzd.youtube.core.BaseApplication;
import com.google.androzd.youtube.core.L;

import org.apache.http.client.HttpClient;

/**
 * Service that handles uploading to YouTube.
 */
public class UploadService extends TransferService {

  public static Intent createIntent(Context context) {
    return TransferService.createIntent(context, UploadService.class);
  }

  /**
   * Starts the service for whatever broadcast it receives, because onReceive never checks the
   * intent's action.
   */
  public static class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      L.d("boot completed, starting upload service");
      context.startService(UploadService.createIntent(context));
    }
  }

  private HttpClient httpClient;
  private int nonWifiLimit;

  @Override
  protected TransferTask createTask(Transfer.MutableTransfer transfer,
      TransferTask.Listener listener) {
    return new UploadTask(httpClient, transfer.networkUri, transfer.filePath, listener);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    httpClient = ((BaseApplication) getApplication()).getHttpClient();

    nonWifiLimit = Gservices.getInt(getContentResolver(),
        "uploader_nonwifi_limit", 20 * 1024 * 1024);
  }

  @Override
  protected boolean shouldRun(Transfer.MutableTransfer transfer) {
    // With the default limit of 20 * 1024 * 1024 = 20,971,520 bytes, a 30,000,000-byte upload
    // returns false unless isWifi() is true, while a 5,000,000-byte one returns true regardless.
    return transfer.bytesTotal < nonWifiLimit || isWifi();
  }

  @Override
  protected String getDatabaseName() {
    return "uploads.db";
  }
}
