/*
 * Asks the tracker for a new send key on the given channel and returns it to ActionScript.
 */
package com.meldelix.sdk.mobile.ane.extensions.track;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

/**
 * MeldelixTrack_buildSendKey(channel): the new send key.
 */
public class BuildSendKeyForChannel implements FREFunction {
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		try {
			return FREObject.newObject(Setup.track(context).buildSendKey(args[0].getAsString()));
		} catch (FREWrongThreadException e) {
			// A wrong-thread error from reading the argument or building the result is rethrown
			// unchecked, so the caller sees a failure rather than a missing key.
			throw new IllegalStateException(e);
		}
	}
}
