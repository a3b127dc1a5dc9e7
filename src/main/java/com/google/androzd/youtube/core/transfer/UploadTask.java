/*
 * Uploads a local file with one HTTP PUT through the given client. It reports to the listener in
 * order: onSize, then onProgress after each chunk written, then onCompleted, onError or
 * onCanceled. The PUT is built in the constructor so that cancel can abort the same request run is
 * executing. A refused file or an HTTP failure becomes a TransferException, whose flag separates
 * 4xx and missing files from failures that may pass on a later try.
 */
package com.google.androzd.youtube.core.transfer;

import com.google.androzd.youtube.core.L;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.FileEntity;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sends one file with an HTTP PUT, reporting its size, then its progress, then the outcome.
 */
public class UploadTask implements TransferTask {
    private final HttpClient httpClient;
    private final String filePath;
    private final TransferTask.Listener listener;
    /**
     * Shared by run and cancel; cancel aborts this request.
     */
    private final HttpPut put;

    public UploadTask(HttpClient httpClient, String networkUri, String filePath,
            TransferTask.Listener listener) {
        this.httpClient = httpClient;
        this.filePath = filePath;
        this.listener = listener;
        this.put = new HttpPut(networkUri);
    }

    @Override
    public void run() {
        File file = new File(filePath);
        if (!file.isFile()) {
            // Retrying cannot bring back a missing file.
            listener.onError(filePath, new TransferException("no file " + filePath, true));
            return;
        }
        // The size is reported before any bytes go out, so later progress can be read against it.
        listener.onSize(filePath, file.length());
        put.setEntity(new FileEntity(file) {
            @Override
            public void writeTo(OutputStream out) throws IOException {
                // The file is sent in 64 KiB chunks; when each read fills the buffer, a 150 KiB
                // file reports progress at 65536, 131072 and 153600 bytes.
                byte[] buffer = new byte[64 * 1024];
                long sent = 0;
                // The file is opened afresh on each call, so the entity can be written more than
                // once.
                try (InputStream in = new FileInputStream(file)) {
                    for (int n; (n = in.read(buffer)) != -1;) {
                        out.write(buffer, 0, n);
                        sent += n;
                        listener.onProgress(filePath, sent);
                    }
                }
            }
        });
        try {
            HttpResponse response = httpClient.execute(put);
            int status = response.getStatusLine().getStatusCode();
            // The response body is consumed so the client can release its connection before the
            // listener runs.
            EntityUtils.consume(response.getEntity());
            // For example, 200 or 201 completes, while 302 or 500 is an error that may pass later,
            // and 404 is a final error.
            if (status < 300) {
                listener.onCompleted(filePath);
            } else {
                // The server refuses a 4xx for good; other answers may pass on a later try.
                listener.onError(filePath,
                        new TransferException("HTTP " + status, status >= 400 && status < 500));
            }
        } catch (IOException e) {
            // An abort from cancel surfaces here as an IOException, and this check tells it apart
            // from a network failure.
            if (put.isAborted()) {
                listener.onCanceled(filePath);
            } else {
                L.w("upload failed " + filePath + ": " + e);
                listener.onError(filePath, new TransferException(e, false));
            }
        }
    }

    /** Aborts the request; the task then ends with onCanceled. */
    @Override
    public void cancel() {
        put.abort();
    }
}
