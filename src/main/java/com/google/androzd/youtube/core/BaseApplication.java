package com.google.androzd.youtube.core;

import android.app.Application;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Holds what the whole app shares: one HTTP client, which honours the standard proxy system
 * properties (http.proxyHost, http.proxyPort).
 */
public class BaseApplication extends Application {
    private HttpClient httpClient;

    public synchronized HttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = HttpClientBuilder.create().useSystemProperties()
                    .setMaxConnPerRoute(8).setMaxConnTotal(16).build();
        }
        return httpClient;
    }
}
