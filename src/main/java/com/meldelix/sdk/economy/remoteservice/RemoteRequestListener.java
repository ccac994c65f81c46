package com.meldelix.sdk.economy.remoteservice;

import org.json.JSONObject;

public interface RemoteRequestListener {
    void onSuccess(JSONObject jsonResponse);

    /** errorCode is the HTTP status, or ConnectionManager.NO_RESPONSE when no answer came. */
    void onError(int errorCode, String errors, JSONObject jsonError);
}
