package com.meldelix.sdk.installtracker;

/**
 * What the install tracker's requests carry, as the setters left it. Null until set.
 */
public class InstallTrackerSetup {
    public static String gameId;
    public static String zid;
    public static String server;
    public static String creative;
    public static String source;
    public static String affiliate;
}
