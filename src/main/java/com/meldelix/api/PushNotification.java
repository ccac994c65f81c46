/*
 * Sends push-notification calls for the signed-in player and adapts their answers. Every
 * getSharedInstance call sets the network on the one shared instance, so the latest caller's
 * network applies to every later call. The package name comes from the first creating context,
 * unless setPackageName replaces it, and is sent with addToContactList. push wraps each listener
 * so that it gets the result, or only the error message without its code.
 */
package com.meldelix.api;

import android.content.Context;

import com.meldelix.core.util.SocialUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Push notifications of the game, for the player signed in on the network: the device's contact
 * entry, messages to other players and the player's permissions. DAPI methods "push.<call>".
 */
public class PushNotification extends ApiClient {
    /** Which of the player's registrations a removal takes. */
    public enum FilterType {
        DEVICE, ALL
    }

    /** The messages an app-level permission covers. */
    public enum GroupType {
        GAME, ALL
    }

    public interface PushNotificationResponseListener<T> {
        void onSuccess(T response);

        void onError(String errorMessage);
    }

    /**
     * Never fails: absent data becomes the text "null".
     */
    private static final Parser<String> STRING = new Parser<String>() {
        public String parse(Object data) {
            return String.valueOf(data);
        }
    };

    private static PushNotification sInstance;
    private String mPackageName;

    private PushNotification(Context context) {
        super(context);
    }

    public static synchronized PushNotification getSharedInstance(Context context, SocialUtil.SNID snid) {
        if (sInstance == null) {
            sInstance = new PushNotification(context.getApplicationContext());
            // Set only when the instance is first created; contexts passed later do not change it.
            sInstance.mPackageName = context.getPackageName();
        }
        sInstance.setSocialNetworkId(snid);
        return sInstance;
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    public void addToContactList(String registrationId, String uniqueId, String senderId, PushNotificationResponseListener<Boolean> listener) {
        push("addToContactList", args(registrationId, uniqueId, senderId, mPackageName), BOOLEAN, listener);
    }

    public void removeFromContactList(String registrationId, FilterType filterType, PushNotificationResponseListener<Boolean> listener) {
        // The enum's name is sent, e.g. "DEVICE" or "ALL".
        push("removeFromContactList", args(registrationId, filterType.name()), BOOLEAN, listener);
    }

    public void send(int messageType, String zid, SocialUtil.SNID snid, JSONObject messageBody, PushNotificationResponseListener<String> listener) {
        // A null network is sent as JSON null rather than failing.
        push("send", args(messageType, zid, snid == null ? null : snid.toString(), messageBody), STRING, listener);
    }

    public void getPermissionList(PushNotificationResponseListener<PushNotificationPermissions> listener) {
        push("getPermissionList", args(), PushNotificationPermissions.PARSER, listener);
    }

    public void setMessageLevelPermission(int eventId, boolean permission, PushNotificationResponseListener<JSONObject> listener) {
        push("setMessageLevelPermission", args(eventId, permission), OBJECT, listener);
    }

    public void setAppLevelPermission(GroupType groupType, boolean isRegistered, PushNotificationResponseListener<Boolean> listener) {
        push("setAppLevelPermission", args(groupType.name(), isRegistered), BOOLEAN, listener);
    }

    private <T> void push(String call, JSONArray args, Parser<T> parser, final PushNotificationResponseListener<T> listener) {
        call("push." + call, args, parser, new SocialUtil.SocialResponseListener<T>() {
            public void onRequestComplete(T response) {
                listener.onSuccess(response);
            }

            // The error code is dropped because the simpler listener takes only a message.
            public void onError(int errorCode, String message) {
                listener.onError(message);
            }
        });
    }
}
