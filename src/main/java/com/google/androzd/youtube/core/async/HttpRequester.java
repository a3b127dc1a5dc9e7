/*
 * Implements Requester by running each request as one task on the given executor. The converter
 * builds the HTTP request, the client executes it, the body is read as UTF-8 text, and the
 * converter parses it into the result. Any failure along the way is reported through onError and
 * success through onResponse, both on the executor's thread.
 */
package com.google.androzd.youtube.core.async;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

import java.util.concurrent.Executor;

/**
 * Runs requests over HTTP on the executor; a status of 300 or more is an error.
 */
public class HttpRequester<R, S> implements Requester<R, S> {

    /**
     * Turns a request into HTTP and the response body into the result.
     */
    public interface Converter<R, S> {
        HttpUriRequest createRequest(R request);

        S convertResponse(String body) throws Exception;
    }

    private final Executor executor;
    private final HttpClient httpClient;
    private final Converter<R, S> converter;

    public HttpRequester(Executor executor, HttpClient httpClient, Converter<R, S> converter) {
        this.executor = executor;
        this.httpClient = httpClient;
        this.converter = converter;
    }

    @Override
    public void request(final R request, final Callback<R, S> callback) {
        executor.execute(() -> {
            S result;
            try {
                HttpResponse response = httpClient.execute(converter.createRequest(request));
                HttpEntity entity = response.getEntity();
                // The body is read before the status check, so the entity is consumed even on an
                // error status; a missing entity reads as an empty body.
                String body = entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
                int status = response.getStatusLine().getStatusCode();
                // Redirect and error statuses, for example 404, become an HttpResponseException
                // that carries the code and reason phrase.
                if (status >= 300) {
                    throw new HttpResponseException(status, response.getStatusLine().getReasonPhrase());
                }
                result = converter.convertResponse(body);
            } catch (Exception e) {
                // Returning here means a callback never gets both calls; onResponse runs outside
                // the try, so an exception it throws is not turned into onError.
                callback.onError(request, e);
                return;
            }
            callback.onResponse(request, result);
        });
    }
}
