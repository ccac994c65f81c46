/*
 * Keeps the C2DM state in one private preferences file, one key each for the registration id, the
 * sender id and the back-off. Every write goes through commit, which writes synchronously.
 * register only sends the request; storing the id that comes back is left to setRegistrationId.
 */
package com.meldelix.sdk.push.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * The device's C2DM registration: the registration id, the sender id and the retry back-off, kept
 * in this class's own preferences, and the REGISTER request to C2DM.
 */
public class C2DMRegistration {
    private static final String PREFERENCES = "com.meldelix.sdk.push.c2dm";
    private static final String KEY_REGISTRATION_ID = "registration_id";
    private static final String KEY_SENDER_ID = "sender_id";
    private static final String KEY_BACKOFF = "backoff";
    /**
     * The back-off that getBackoff returns before any is stored, and the value resetBackoff writes
     * back.
     */
    private static final long DEFAULT_BACKOFF = 30000;
    private static final String INTENT_C2DM_REGISTER = "com.google.android.c2dm.intent.REGISTER";
    private static final String C2DM_PACKAGE = "com.google.android.gsf";

    /** Asks C2DM for a registration id; C2DM answers with a REGISTRATION broadcast. */
    public static void register(Context context, String senderId) {
        // The sender id is saved before the request goes out, so getSenderId has it even before
        // C2DM replies.
        prefs(context).edit().putString(KEY_SENDER_ID, senderId).commit();
        Intent intent = new Intent(INTENT_C2DM_REGISTER);
        // setPackage restricts the REGISTER intent to the Google services package that handles
        // C2DM.
        intent.setPackage(C2DM_PACKAGE);
        // The app extra is a PendingIntent that lets C2DM identify the requesting application; its
        // empty Intent carries nothing else.
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        intent.putExtra("sender", senderId);
        context.startService(intent);
    }

    public static String getRegistrationId(Context context) {
        // With no stored id this returns "" rather than null, and it also returns "" after
        // clearRegistrationId removes the key.
        return prefs(context).getString(KEY_REGISTRATION_ID, "");
    }

    public static void setRegistrationId(Context context, String registrationId) {
        prefs(context).edit().putString(KEY_REGISTRATION_ID, registrationId).commit();
    }

    public static void clearRegistrationId(Context context) {
        prefs(context).edit().remove(KEY_REGISTRATION_ID).commit();
    }

    /** Null when register was never called. */
    public static String getSenderId(Context context) {
        return prefs(context).getString(KEY_SENDER_ID, null);
    }

    public static long getBackoff(Context context) {
        return prefs(context).getLong(KEY_BACKOFF, DEFAULT_BACKOFF);
    }

    public static void setBackoff(Context context, long backoff) {
        prefs(context).edit().putLong(KEY_BACKOFF, backoff).commit();
    }

    public static void resetBackoff(Context context) {
        setBackoff(context, DEFAULT_BACKOFF);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
