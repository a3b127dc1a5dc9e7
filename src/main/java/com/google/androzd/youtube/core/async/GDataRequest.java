package com.google.androzd.youtube.core.async;

import android.net.Uri;

import com.google.androzd.youtube.core.model.UserAuth;

/**
 * A request to the service: its URI, the video id it is about (may be null) and the user's auth
 * when it needs one.
 */
public final class GDataRequest {
    public final Uri uri;
    /**
     * The video the request is about. Null for user, playlist and search requests.
     */
    public final String id;
    public final UserAuth userAuth;

    public GDataRequest(Uri uri, String id, UserAuth userAuth) {
        this.uri = uri;
        this.id = id;
        this.userAuth = userAuth;
    }

    /**
     * True when both ask for the same feed, whatever the page.
     */
    public boolean pathEquals(GDataRequest other) {
        // Only authority and path are compared. Scheme and query are ignored, so start-index=1 and
        // start-index=11 of one feed match. A null other gives false.
        return other != null && uri.getAuthority().equals(other.uri.getAuthority())
                && uri.getPath().equals(other.uri.getPath());
    }

    @Override
    public String toString() {
        return uri.toString();
    }
}
