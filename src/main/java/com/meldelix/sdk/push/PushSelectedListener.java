package com.meldelix.sdk.push;

/**
 * Receives the application data of a notification the player selected.
 */
public interface PushSelectedListener {
    void onNotificationSelected(String applicationData);
}
