package com.meldelix.api;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The push message types a player subscribed to, per game: {"<appId>": {"<type>": true|false}}.
 */
public class PushNotificationPermissions {
    private final JSONObject mPermissions;

    PushNotificationPermissions(JSONObject permissions) {
        mPermissions = permissions;
    }

    /** Message type to subscribed flag; empty for a game with none. */
    public Map<Integer, Boolean> getSubscribedMessageTypesForGame(String appId) {
        Map<Integer, Boolean> types = new HashMap<Integer, Boolean>();
        JSONObject game = mPermissions.optJSONObject(appId);
        if (game != null) {
            for (Iterator<String> keys = game.keys(); keys.hasNext(); ) {
                String key = keys.next();
                types.put(Integer.valueOf(key), game.optBoolean(key));
            }
        }
        return types;
    }

    static final ApiClient.Parser<PushNotificationPermissions> PARSER = new ApiClient.Parser<PushNotificationPermissions>() {
        public PushNotificationPermissions parse(Object data) throws JSONException {
            return new PushNotificationPermissions(ApiClient.OBJECT.parse(data));
        }
    };
}
