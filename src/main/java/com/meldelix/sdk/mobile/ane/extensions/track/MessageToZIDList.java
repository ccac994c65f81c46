/*
 * Logs a message on a channel to a list of recipients parsed from a JSON array string, plus
 * optional arguments from Setup.json.
 */
package com.meldelix.sdk.mobile.ane.extensions.track;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * MeldelixTrack_logMessage(channel, zidsJsonArray, optionalArgsJson).
 */
public class MessageToZIDList implements FREFunction {
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		try {
			Setup.track(context).logMessage(args[0].getAsString(), new JSONArray(args[1].getAsString()), Setup.json(args, 2));
		} catch (JSONException e) {
			// A JSONException, for example from a recipient string that is not a JSON array, is
			// rethrown as IllegalArgumentException.
			throw new IllegalArgumentException(e);
		}
		return null;
	}
}
