/*
 * Callback for a request that either succeeds or fails with a code and message.
 */
package com.meldelix.sdk.economy.listener;

import com.meldelix.sdk.economy.EconomyErrorCode;

public interface GenericRequestListener {
    void onSuccess();

    void onError(EconomyErrorCode errorCode, String errorMessage);
}
