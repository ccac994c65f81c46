/*
 * Reports a purchase's outcome: success with a rejected flag, or an error.
 */
package com.meldelix.sdk.economy.listener;

import com.meldelix.sdk.economy.EconomyErrorCode;

public interface ScreenPurchaseListener {
    void onSuccess(boolean rejected);

    void onError(EconomyErrorCode code, String description);
}
