package com.google.androzd.youtube.core.async;

/**
 * Receives the outcome of a request: exactly one of the two calls.
 */
public interface Callback<R, S> {
    /**
     * Called with the result when the request succeeds.
     */
    void onResponse(R request, S response);

    /**
     * Called in place of onResponse when the request fails.
     */
    void onError(R request, Exception exception);
}
