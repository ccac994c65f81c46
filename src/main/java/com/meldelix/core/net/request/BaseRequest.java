/*
 * Carries one HTTP request's URL, method, parameters, flags and outcome through ConnectionManager.
 * The manager reads the URL and type, calls onPreExecute with the built HTTP request, then records
 * the result through setResponse and setError, and finally calls onPostExecute. onPostExecute
 * passes the buffered entity to the listener's onError or onSuccess. Tracking ids come from one
 * static counter, so they are unique among the requests created in a process. The listener and the
 * response are transient, so a serialized copy loses both.
 */
package com.meldelix.core.net.request;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * One HTTP request run by ConnectionManager: onPreExecute may set the body, then the request is
 * sent, its response (or error) kept, and onPostExecute reports it. Requests that carry a listener
 * are immediate: their client sends them at once.
 */
public class BaseRequest<T> implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * The counter starts at 0 and incrementAndGet is applied before use, so the first id handed
     * out is 1.
     */
    private static final AtomicLong sNextTrackingId = new AtomicLong();

    public enum Type {
        POST, GET
    }

    protected String mUrl;
    private final Type mRequestType;
    /**
     * Fixed at construction; ConnectionManager keys its stored requests by this value.
     */
    private final long mTrackingId = sNextTrackingId.incrementAndGet();
    private final Map<String, String> mParams = new HashMap<String, String>();
    /**
     * After deserialization this is null, so hasListener is false and onPostExecute reports
     * nothing.
     */
    private transient ResponseListener<T> mListener;
    private transient HttpResponse mResponse;
    private boolean mIsImmediate;
    private boolean mCancelled;
    private boolean mHasErrors;
    private int mErrorCode;
    private String mErrorMessage;

    public BaseRequest(String url, Type type, ResponseListener<T> listener) {
        mUrl = url;
        mRequestType = type;
        mListener = listener;
    }

    public String getUrl() {
        return mUrl;
    }

    public Type getRequestType() {
        return mRequestType;
    }

    public long getTrackingId() {
        return mTrackingId;
    }

    /**
     * Returns the live map, so callers add parameters to it directly.
     */
    public Map<String, String> getParams() {
        return mParams;
    }

    /**
     * BaseClient reads this flag to decide between sending the request at once and queueing it.
     */
    public void setIsImmediate(boolean isImmediate) {
        mIsImmediate = isImmediate;
    }

    public boolean isImmediate() {
        return mIsImmediate;
    }

    public void setListener(ResponseListener<T> listener) {
        mListener = listener;
    }

    public ResponseListener<T> getListener() {
        return mListener;
    }

    public boolean hasListener() {
        return mListener != null;
    }

    /** A cancelled request is not sent; onPostExecute still reports its error. */
    public void cancel() {
        mCancelled = true;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    public void setError(int code, String message) {
        mHasErrors = true;
        mErrorCode = code;
        mErrorMessage = message;
    }

    public boolean hasErrors() {
        return mHasErrors;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public void setResponse(HttpResponse response) {
        mResponse = response;
    }

    public HttpResponse getResponse() {
        return mResponse;
    }

    /**
     * Does nothing here; subclasses can set headers or a body on the HTTP request before it is
     * sent.
     */
    public void onPreExecute(HttpRequestBase request) {
    }

    /** Hands the response body to the listener. */
    @SuppressWarnings("unchecked")
    public void onPostExecute() {
        if (hasListener()) {
            // The cast is unchecked, so T must match the entity type stored in the response, or
            // the listener fails when it uses the data.
            T entity = mResponse == null ? null : (T) mResponse.getEntity();
            if (hasErrors()) {
                // Errors take priority; for a transport failure the response is usually null, so
                // data is null too.
                mListener.onError(mErrorCode, mErrorMessage, entity);
            } else {
                // Reports the real status code, for example 200 or 204, together with all response
                // headers.
                mListener.onSuccess(mResponse.getStatusLine().getStatusCode(), mResponse.getAllHeaders(), entity);
            }
        }
    }
}
