package com.google.androzd.youtube.core;

import android.app.Application;

import org.apache.http.client.HttpClient;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * Holds what the whole app shares: one HTTP client, which honours the standard proxy system
 * properties (http.proxyHost, http.proxyPort).
 */
public class BaseApplication extends Application {
    /**
     * Built lazily on first use and then shared by every caller.
     */
    private HttpClient httpClient;

    /**
     * Synchronized so two threads asking first never build two clients with two pools.
     */
    public synchronized HttpClient getHttpClient() {
        if (httpClient == null) {
            // The service is reached over plain HTTP only.
            Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", PlainConnectionSocketFactory.getSocketFactory()).build();
            PoolingHttpClientConnectionManager connections =
                    new PoolingHttpClientConnectionManager(registry);
            // At most 16 pooled connections in all and 8 to one host. A ninth concurrent request
            // to the same host waits for a free connection.
            connections.setMaxTotal(16);
            connections.setDefaultMaxPerRoute(8);
            httpClient = HttpClientBuilder.create().useSystemProperties()
                    .setConnectionManager(connections).build();
        }
        return httpClient;
    }
}
