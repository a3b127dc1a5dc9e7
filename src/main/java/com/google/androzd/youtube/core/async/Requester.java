package com.google.androzd.youtube.core.async;

/**
 * Makes a request asynchronously and reports to the callback, on a worker thread.
 */
public interface Requester<R, S> {
    /**
     * Returns at once; the callback comes later on another thread.
     */
    void request(R request, Callback<R, S> callback);
}
