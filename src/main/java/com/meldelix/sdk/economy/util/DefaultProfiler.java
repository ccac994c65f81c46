/*
 * Keeps one start time per profile name in a concurrent map, shared through a single instance;
 * checkpoints and stops log the milliseconds since that start.
 */
package com.meldelix.sdk.economy.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Logs how long each profiled operation and its checkpoints took.
 */
public class DefaultProfiler implements Profiler {
    private static final String LOG_TAG = "Profiler";
    private static final DefaultProfiler sInstance = new DefaultProfiler();
    private final Map<String, Long> mStarts = new ConcurrentHashMap<String, Long>();

    public static DefaultProfiler getInstance() {
        return sInstance;
    }

    public void startProfile(String name) {
        // Starting a name again restarts its clock.
        mStarts.put(name, System.currentTimeMillis());
    }

    public void checkpoint(String name, String message) {
        EconomyLog.d(LOG_TAG, name + " +" + elapsed(name) + " ms: " + message);
    }

    public void stopProfileAndPrint(String name, boolean success) {
        EconomyLog.d(LOG_TAG, name + (success ? " succeeded" : " failed") + " in " + elapsed(name) + " ms");
        // Removed after printing, so later checkpoints on the name report 0 ms.
        mStarts.remove(name);
    }

    private long elapsed(String name) {
        Long start = mStarts.get(name);
        // A name never started, or already stopped, reports 0 ms.
        return start == null ? 0 : System.currentTimeMillis() - start;
    }
}
