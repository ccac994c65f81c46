package com.meldelix.sdk.economy.util;

import org.json.JSONException;
import org.json.JSONObject;

public class EconomyHelper {
    /** The object under key, also when it arrives as JSON text; null when absent or unreadable. */
    public static JSONObject parseJsonMetaData(JSONObject json, String key) {
        Object value = json.opt(key);
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        if (value instanceof String && !((String) value).isEmpty()) {
            try {
                return new JSONObject((String) value);
            } catch (JSONException e) {
                EconomyLog.w("EconomyHelper", "unreadable " + key + ": " + value);
            }
        }
        return null;
    }
}
