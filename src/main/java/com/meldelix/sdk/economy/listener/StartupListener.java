/*
 * Receives startup results: unacknowledged player messages on success, or an error saying whether
 * a local cache exists, plus a cache-ready signal.
 */
package com.meldelix.sdk.economy.listener;

import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.model.PlayerMessage;

import java.util.List;

public interface StartupListener {
    void onStartupSuccess(List<PlayerMessage> unacknowledgedPlayerMessages);

    void onStartupError(EconomyErrorCode errorCode, String errorMessage, boolean isLocalCacheAvailable);

    void onCacheAvailable();
}
