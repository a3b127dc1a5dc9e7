package com.google.androzd.youtube.core.model;

/**
 * A signed-in account and its token for the service.
 */
public final class UserAuth {
    public final String account;
    public final String authToken;

    /**
     * The account name and the token AccountManager gave for it.
     */
    public UserAuth(String account, String authToken) {
        this.account = account;
        this.authToken = authToken;
    }
}
