package com.meldelix.core.net.request;

import org.apache.http.Header;

/**
 * Receives the outcome of a request. data may be null on error.
 */
public interface ResponseListener<T> {
    void onSuccess(int statusCode, Header[] headers, T data);

    void onError(int errorCode, String errorMessage, T data);
}
