package com.meldelix.sdk.push.c2dm;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;

import com.meldelix.core.util.Log;
import com.meldelix.sdk.push.PushNotificationManager;
import com.meldelix.sdk.push.PushNotificationMessage;

/**
 * C2DMService is an intent service the Push Client Library uses to process C2DM events in a worker thread.
 * You can direct the system to start the service by calling:
 * <p/><pre>context.startService(new Intent("com.google.android.c2dm.intent.RECEIVE"));</pre>
 * <p/>You should note that the system may send you the following intents that the Push Client Library handles by itself:
 * <ul><li><code>com.google.android.c2dm.intent.REGISTRATION</code></li>
 * <li><code>com.google.android.c2dm.intent.RECEIVE</code></li>
 * </ul>
 * To retry a failed registration, the library schedules the following intent:
 * <ul><li><code>com.google.android.c2dm.intent.RETRY</code></li></ul>
 * You can also simulate a user selecting a notification by calling:
 * <pre>startService(C2DMService.getNotificationSelectedIntent(context, (int)Math.random()));</pre>
 */
public class C2DMService extends IntentService {

    private static final String TAG = C2DMService.class.getSimpleName();

    // Intent actions
    private static final String INTENT_C2DM_REGISTRATION_RESPONSE = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String INTENT_C2DM_MESSAGE_RECEIVED = "com.google.android.c2dm.intent.RECEIVE";

    private static final String INTENT_RETRY_REGISTRATION = "com.google.android.c2dm.intent.RETRY";
    private static final String INTENT_NOTIFICATION_SELECTED = "com.meldelix.sdk.push.NOTIFICATION_SELECTED";

    // Intent extras
    private static final String EXTRA_REGISTRATION_ID = "registration_id";
    private static final String EXTRA_ERROR = "error";
    private static final String EXTRA_UNREGISTERED = "unregistered";
    private static final String INTENT_EXTRA_PUSH_APP_DATA = "pushAppData";

    // C2DM registration error codes
    private static final String ERR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

    // Wake lock that keeps the device awake while a C2DM intent is being processed
    private static final String WAKELOCK_KEY = "C2DM_LIB";

    /**
     * Created once and shared by every start of this service; each acquire must meet one release
     * in onHandleIntent.
     */
    private static PowerManager.WakeLock mWakeLock;

    /**
     * Note that the default constructor is required by Android
     */
    public C2DMService() {
        // The name is used for the worker thread, which handles intents one at a time in arrival
        // order.
        super(TAG);
    }

    /**
     * Handle incoming C2DM intents (e.g. for successful registration, failed registration, and push notifications)
     */
    @Override
    final public void onHandleIntent(Intent intent) {
        // The finally block releases the lock even when a handler throws.
        try {
            Context context  = getApplicationContext();
            if ( intent.getAction().equals(INTENT_C2DM_REGISTRATION_RESPONSE) ) {
                handleRegistrationResponse(context, intent);
            } else if ( intent.getAction().equals(INTENT_C2DM_MESSAGE_RECEIVED) ) {
                handleMessageReceived(context, intent);
            } else if ( intent.getAction().equals(INTENT_RETRY_REGISTRATION) ) {
                handleRetryRegistration(context, intent);
            } else if ( intent.getAction().equals(INTENT_NOTIFICATION_SELECTED) ) {
                handleNotificationSelected(context, intent);
            }
        } finally {
            // Release the power lock
            if (mWakeLock != null && mWakeLock.isHeld()) {
                // The lock counts references, so this single release matches the one acquire in
                // runIntentInThisService; the isHeld check keeps release from throwing for intents
                // that arrived without an acquire.
                mWakeLock.release();
            }
        }
    }

    private void handleRegistrationResponse(Context context, Intent intent) {
        String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
        String error = intent.getStringExtra(EXTRA_ERROR);
        String removed = intent.getStringExtra(EXTRA_UNREGISTERED);

        Log.d(TAG, "registrationId = "+registrationId+", error = "+error+", removed = "+removed);

        // An unregistered response is checked first, so it wins even when an error extra is also
        // present.
        if (removed != null) {
            // Remember we are unregistered
            C2DMRegistration.clearRegistrationId(context);
            PushNotificationManager.INSTANCE.didUnregister(context);
        } else if (error != null) {
            // we are not registered, can try again
            C2DMRegistration.clearRegistrationId(context);
            Log.e(TAG, "Registration error " + error);
            PushNotificationManager.INSTANCE.didReceiveRegistrationError(context, error);

            // Incase we're just having trouble reaching the server, we trigger a retry here
            if (ERR_SERVICE_NOT_AVAILABLE.equals(error)) {
                // The delay doubles per SERVICE_NOT_AVAILABLE response: if this returns 30000, the
                // retry fires after 30 s and 60000 is stored for the next one.
                long backoff = C2DMRegistration.getBackoff(context);

                Log.d(TAG, "Scheduling registration retry, backoff = " + backoff);
                Intent retryIntent = new Intent(INTENT_RETRY_REGISTRATION);
                // Request code 0 with flags 0 yields the same PendingIntent on every retry, so the
                // alarm set below replaces any retry still pending instead of adding a second one.
                PendingIntent retryPIntent = PendingIntent.getBroadcast(context,
                        0,
                        retryIntent,
                        0);

                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // ELAPSED_REALTIME does not wake the device, so a retry falling due while it
                // sleeps runs at the next wake-up.
                am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + backoff, retryPIntent);

                // Next retry should wait longer.
                backoff *= 2;
                C2DMRegistration.setBackoff(context, backoff);
            }
        } else {
            // Reached only when neither the unregistered nor the error extra is set.
            C2DMRegistration.setRegistrationId(context, registrationId);
            PushNotificationManager.INSTANCE.didRegisterForPushNotifications(registrationId);
        }
    }

    private void handleMessageReceived(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if ( extras != null ) {
            // A payload that fails to parse is logged and dropped, so one bad message does not end
            // the worker; without extras nothing is delivered.
            try {
                PushNotificationMessage message = new PushNotificationMessage(extras);
                PushNotificationManager.INSTANCE.didReceiveMessage(context, message);
            } catch ( Exception e ) {
                Log.e(TAG, "Could not parse push notification data", e);
            }
        }
    }

    private void handleRetryRegistration(Context context, Intent intent) {
        String senderId = C2DMRegistration.getSenderId(context);
        if (senderId != null) {
            Log.d(TAG, "Retrying C2DM registration");
            C2DMRegistration.register(context, senderId);
        } else {
            Log.e(TAG, "Could not retry registration as no sender ID was set. Make sure to call C2DMService.register first");
        }
    }

    private void handleNotificationSelected(Context context, Intent intent) {
        String pushAppData;
        Bundle extras = intent.getExtras();
        // A missing extra reaches the delegate as null.
        if (extras != null && extras.containsKey(INTENT_EXTRA_PUSH_APP_DATA)) {
            pushAppData = extras.getString(INTENT_EXTRA_PUSH_APP_DATA);
        } else {
            pushAppData = null;
        }
        PushNotificationManager.INSTANCE.didSelectNotification(pushAppData);
    }

    /**
     * Use this to direct the system to start C2DMService with a
     * <code>com.meldelix.sdk.push.NOTIFICATION_SELECTED</code> intent. This will trigger the notification
     * selected callback to your implementation of PushNotificationDelegate
     *
     * @param context the context that is factoring the intent in
     * @param pushAppData extra info you want to be associated with the selected notification
     * @return the generated intent
     */
    public static Intent getNotificationSelectedIntent(Context context, Object pushAppData) {
        Intent intent = new Intent();
        intent.setClassName(context, C2DMService.class.getName());
        intent.setAction(INTENT_NOTIFICATION_SELECTED);
        // Only the toString form travels in the intent; with null the extra is left out.
        if ( pushAppData != null ) {
            intent.putExtra(INTENT_EXTRA_PUSH_APP_DATA, pushAppData.toString());
        }
        return intent;
    }

    /**
     * Get the pending intent for the C2DMService to handle notifications selection
     * @param context application context
     * @param intent return from getNotificationSelectedIntent
     * @return a pending intent that starts this service with the given intent
     */
    public static PendingIntent getNotificationSelectedPendingIntent(Context context, Intent intent) {
        // Extras do not count when Android matches pending intents, so the request code comes from
        // the pushAppData: each notification's own data then reaches the selection callback.
        int requestCode = String.valueOf(intent.getStringExtra(INTENT_EXTRA_PUSH_APP_DATA)).hashCode();
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /*
     * Acquires the wake lock and starts this service with the given intent.
     * The lock is released once onHandleIntent has finished.
     */
    static void runIntentInThisService(Context context, Intent intent) {
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
        }
        // Acquired before startService so the device stays awake until the intent has been handled
        // on the worker thread.
        mWakeLock.acquire();

        // The explicit class sends the intent here whatever its action.
        intent.setClassName(context, C2DMService.class.getName());
        context.startService(intent);
    }

}
