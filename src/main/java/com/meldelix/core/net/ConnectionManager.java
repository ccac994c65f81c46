/*
 * Runs HTTP requests for BaseClient on one worker thread, so they execute strictly in the order
 * execute is called. A client first registers each request with storeRequest, then submits it
 * through execute. The worker sends the request unless it is cancelled, drops it from the stored
 * map and always calls onPostExecute. send builds a GET or POST, lets the request prepare it, and
 * buffers the response body so the listener can read it after the response is closed. Non-2xx
 * statuses and exceptions are recorded on the request as errors. init must run before the first
 * send, because it creates the HTTP client.
 */
package com.meldelix.core.net;

import android.content.Context;

import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * Runs requests one at a time on a worker thread: onPreExecute, the HTTP exchange, then
 * onPostExecute. Requests are kept from the time they are queued until they have run.
 */
public enum ConnectionManager {
    INSTANCE;

    private static final String TAG = ConnectionManager.class.getSimpleName();
    /** Error code of a request that got no answer. */
    public static final int NO_RESPONSE = -1;

    /**
     * With a single thread, a slow request delays every request queued after it.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Keyed by tracking id; a concurrent map because entries are added on caller threads and
     * removed on the worker thread.
     */
    private final Map<Long, BaseRequest<?>> mStoredRequests = new ConcurrentHashMap<Long, BaseRequest<?>>();
    private CloseableHttpClient mHttpClient;

    public synchronized void init(Context context) {
        // Only the first call builds the client; later calls leave it unchanged, and the method is
        // synchronized so two threads cannot both build one.
        if (mHttpClient == null) {
            // Plain http only: httpclient's SSL set-up clashes with the platform's copy of its classes.
            mHttpClient = HttpClients.custom().setConnectionManager(new PoolingHttpClientConnectionManager(
                    RegistryBuilder.<ConnectionSocketFactory>create()
                            .register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
                    .build();
        }
    }

    void storeRequest(BaseRequest<?> request) {
        mStoredRequests.put(request.getTrackingId(), request);
    }

    public void dropRequestFromDB(long trackingId) {
        mStoredRequests.remove(trackingId);
    }

    void execute(final BaseRequest<?> request) {
        mExecutor.execute(new Runnable() {
            public void run() {
                // A cancelled request skips the HTTP exchange but is still removed from the stored
                // map and reported.
                if (!request.isCancelled()) {
                    send(request);
                }
                // The request is dropped before onPostExecute runs, so the listener never sees it
                // still stored.
                dropRequestFromDB(request.getTrackingId());
                request.onPostExecute();
            }
        });
    }

    private void send(BaseRequest<?> request) {
        HttpRequestBase http = request.getRequestType() == BaseRequest.Type.GET
                ? new HttpGet(request.getUrl()) : new HttpPost(request.getUrl());
        try {
            request.onPreExecute(http);
            CloseableHttpResponse response = mHttpClient.execute(http);
            try {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    // BufferedHttpEntity reads the whole body into memory, so the entity handed to
                    // the listener stays readable after response.close() below.
                    response.setEntity(new BufferedHttpEntity(entity));
                }
                request.setResponse(response);
                int status = response.getStatusLine().getStatusCode();
                // Only 200 to 299 count as success; for example, 301 or 404 is recorded as an
                // error with that code and the reason phrase.
                if (status < 200 || status >= 300) {
                    request.setError(status, response.getStatusLine().getReasonPhrase());
                }
            } finally {
                response.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "request to " + request.getUrl() + " failed", e);
            request.setError(NO_RESPONSE, e.toString());
        }
    }
}
