package com.meldelix.sdk.economy.util;

/**
 * Times named operations through their checkpoints.
 */
public interface Profiler {
    void startProfile(String name);

    void checkpoint(String name, String message);

    void stopProfileAndPrint(String name, boolean success);
}
