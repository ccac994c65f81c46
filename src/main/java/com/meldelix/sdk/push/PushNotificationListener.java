package com.meldelix.sdk.push;

/**
 * Receives the push messages that arrive.
 */
public interface PushNotificationListener {
    void onMessage(PushNotificationMessage message);
}
