package com.meldelix.sdk.push;

/**
 * Receives the outcome of a push call.
 */
public interface PushResponseListener<T> {
    void onSuccess(T response);

    void onError(String error);
}
