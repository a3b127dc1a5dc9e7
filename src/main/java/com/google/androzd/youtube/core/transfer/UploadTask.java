package com.google.androzd.youtube.core.transfer;

import org.apache.http.client.HttpClient;

/** SKELETON: sends one file. */
public class UploadTask implements TransferTask {
    public UploadTask(HttpClient httpClient, String networkUri, String filePath,
            TransferTask.Listener listener) {
    }

    @Override
    public void run() {
    }

    @Override
    public void cancel() {
    }
}
