/*
 * Converts the results of asynchronous push requests into calls to native code. Each listener is
 * built with a response type that decides how onSuccess shapes the result. Strings and booleans
 * pass through unchanged. A JSON object becomes a boolean. Permissions become a sorted int array
 * of message types for the current session's app. onError and every success branch funnel into
 * notifyNativeMethod, which posts the native notifyComplete call to the main thread.
 */
package com.meldelix.sdk.push.jni;

import android.content.Context;
import android.os.Handler;

import com.meldelix.api.PushNotificationPermissions;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.push.PushNotificationManager;
import com.meldelix.sdk.push.PushResponseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PushJNIResponseListener implements PushResponseListener {
    private static final String LOG_TAG = "ZPushStringResponseListener";
    private final Context mContext;
    private final Handler mMainThreadHandler;

    /**
     * Native handles for the pending request; while either is zero, notifyNativeMethod logs and
     * drops the result instead of calling native code.
     */
    private long mResponsePointer = 0;
    private long mResponseContext = 0;
    private final PushResponseType mResponseType;

    /**
     * The ordinal is sent to native code as the request kind, so reordering these constants
     * changes the numbers native code sees.
     */
    public enum PushResponseType {
        STRING,
        BOOLEAN,
        JSON,
        PERMISSIONS
    }

    PushJNIResponseListener(Context context, PushResponseType type) {
        mContext = context.getApplicationContext();
        mResponseType = type;

        // The main-looper handler makes notifyComplete run on the main thread whichever thread
        // reports the result.
        mMainThreadHandler = new Handler(mContext.getMainLooper());
    }

    @Override
    public void onSuccess(final Object response) {

        switch (mResponseType) {
            case STRING:
                notifyNativeMethod(response, 0, false);
                break;

            case BOOLEAN:
                notifyNativeMethod(response, 0, false);
                break;

            case JSON:
                if (response instanceof JSONObject) {
                    // A JSON response counts as success only if it has a "permission" key;
                    // otherwise FALSE is sent with the error flag. A non-JSONObject response sends
                    // nothing at all.
                    if (((JSONObject) response).has("permission")) {
                        notifyNativeMethod(Boolean.TRUE, 0, false);
                    } else {
                        notifyNativeMethod(Boolean.FALSE, 0, true);
                    }
                }
                break;

            case PERMISSIONS:
                if (response instanceof PushNotificationPermissions) {
                    PushNotificationPermissions perms = (PushNotificationPermissions) response;
                    UserSessionManager sessionManager = UserSessionManager.getInstance(mContext);
                    UserSession defaultSession = sessionManager.getSession(PushNotificationManager
                            .INSTANCE.getSnid());
                    Map<Integer, Boolean> messageTypeMap = perms.getSubscribedMessageTypesForGame(
                            defaultSession.mAppId);
                    // Keys are sorted before copying, so the order is stable: keys {7, 2, 5} give
                    // [2, 5, 7] with count 3.
                    List<Integer> messageTypes = new ArrayList<>(messageTypeMap.keySet());
                    Collections.sort(messageTypes);
                    Iterator<Integer> it = messageTypes.iterator();
                    int count = 0;
                    int[] messageTypeArray = new int[messageTypes.size()];
                    while (it.hasNext()) {
                        messageTypeArray[count] = it.next();
                        count++;
                    }
                    notifyNativeMethod(messageTypeArray, count, false);
                } else {
                    // Any other response type is reported as a null array with the error flag set.
                    notifyNativeMethod(null, 0, true);
                }
                break;

            default:
                // Impossible state
                break;
        }
    }

    @Override
    public void onError(String error) {
        notifyNativeMethod(error, 0, true);
    }

    public PushResponseType getResponseType() {
        return mResponseType;
    }

    private void notifyNativeMethod(final Object response, final int size, final boolean error) {
        if ((mResponsePointer != 0L) && (mResponseContext != 0L)) {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The handle fields are read again when the runnable runs, not when it was
                    // posted.
                    notifyComplete(mResponsePointer, mResponseContext, response, size, error,
                            mResponseType.ordinal());
                }
            });
        } else {
            Log.e(LOG_TAG, "Unable to notify ZPush String responder");
        }
    }

    private native void notifyComplete(long pointer, long context, Object response, int size, boolean error,
                                       int request);
}
