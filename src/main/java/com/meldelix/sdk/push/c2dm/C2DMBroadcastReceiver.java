package com.meldelix.sdk.push.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands C2DM's REGISTRATION, RECEIVE and RETRY broadcasts to C2DMService.
 */
public class C2DMBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        C2DMService.runIntentInThisService(context, intent);
    }
}
