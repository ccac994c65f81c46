/*
 * Logs a named performance timing whose duration, in milliseconds, is read as an int from the
 * second argument.
 */
package com.meldelix.sdk.mobile.ane.extensions.track;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

/**
 * MeldelixTrack_logPerf(name, milliseconds).
 */
public class Perf implements FREFunction {
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		Setup.track(context).logPerf(args[0].getAsString(), args[1].getAsInt());
		return null;
	}
}
