// Stand-in for C2DM on the device (Google's cloud-to-device messaging service, not to be had).
// The host or a test hands it the REGISTER request the app sent; it answers with a REGISTRATION
// broadcast carrying a new registration id, and it delivers RECEIVE broadcasts with a payload.
package com.google.android.c2dm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class C2DMDevice {
    /** Answers a REGISTER request: REGISTRATION with a registration id for the app and sender. */
    public static String register(Context context, Intent registerIntent) {
        String registrationId = "c2dm-" + registerIntent.getStringExtra("sender") + "-" + UUID.randomUUID();
        context.sendBroadcast(toApp(context, "com.google.android.c2dm.intent.REGISTRATION")
                .putExtra("registration_id", registrationId));
        return registrationId;
    }

    /** Delivers a message: RECEIVE with the payload (JSON text) from the sender. */
    public static void deliver(Context context, String senderId, String payload) {
        context.sendBroadcast(toApp(context, "com.google.android.c2dm.intent.RECEIVE")
                .putExtra("payload", payload).putExtra("from", senderId));
    }

    private static Intent toApp(Context context, String action) {
        return new Intent(action).addCategory(context.getPackageName()).setPackage(context.getPackageName());
    }
}
