// Stand-in for the Facebook SDK 3.x legacy API (a sign-in service, not to be had). Only what the
// 3.x path runs works; the legacy calls answer UnsupportedOperationException.
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {
    public static JSONObject parseJson(String response) throws JSONException, FacebookError {
        throw new UnsupportedOperationException("legacy Facebook Graph parsing");
    }
}
