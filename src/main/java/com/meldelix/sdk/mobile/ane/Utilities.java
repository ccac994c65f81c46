package com.meldelix.sdk.mobile.ane;

import com.adobe.fre.FREContext;

import org.json.JSONException;
import org.json.JSONObject;

public class Utilities
{
	/**
	 * Sends an asynchronous result to ActionScript: one status event whose code is the callback
	 * id and whose level is {"data": data or null, "error": status, "message": message}. Status 0
	 * is success.
	 */
	public static void callCallback(FREContext context, String callbackId, JSONObject data, int status, String message) throws JSONException
	{
		JSONObject level = new JSONObject();
		level.put("data", data == null ? JSONObject.NULL : data);
		level.put("error", status);
		level.put("message", message);
		context.dispatchStatusEventAsync(callbackId, level.toString());
	}
}
