package com.meldelix.core.dapi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A parsed DAPI answer: {"calls":[{"id":..,"data":..,"error":null|{"code":..,"message":..}}...],
 * "error": whole-request error or absent, "session": translated token or absent}.
 */
public class DAPIResponse {
    private final JSONObject mResponse;

    public DAPIResponse(String body) throws JSONException {
        if (body == null) {
            throw new JSONException("no response body");
        }
        mResponse = new JSONObject(body);
    }

    /** The whole-request error or, for a single call, that call's error; null when none. */
    public JSONObject getError() {
        JSONObject error = mResponse.optJSONObject("error");
        JSONArray calls = getCalls();
        if (error == null && calls != null && calls.length() == 1 && calls.optJSONObject(0) != null) {
            error = calls.optJSONObject(0).optJSONObject("error");
        }
        return error;
    }

    /** False when the request as a whole failed. */
    public boolean isSuccess() {
        return mResponse.optJSONObject("error") == null;
    }

    public JSONArray getCalls() {
        return mResponse.optJSONArray("calls");
    }

    public JSONObject getResponse() {
        return mResponse;
    }

    public String getTranslatedToken() {
        return mResponse.optString("session", null);
    }

    /** The first call's data as JSON text, or null. */
    public String getData() {
        JSONArray calls = getCalls();
        Object data = calls == null || calls.optJSONObject(0) == null ? null : calls.optJSONObject(0).opt("data");
        return data == null || data == JSONObject.NULL ? null : data.toString();
    }
}
