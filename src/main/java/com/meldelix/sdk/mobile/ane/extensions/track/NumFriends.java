/*
 * Logs the player's friend count, read as an int from the single argument, on the context's
 * tracker.
 */
package com.meldelix.sdk.mobile.ane.extensions.track;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

/**
 * MeldelixTrack_logNumFriends(count).
 */
public class NumFriends implements FREFunction {
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		Setup.track(context).logNumFriends(args[0].getAsInt());
		return null;
	}
}
