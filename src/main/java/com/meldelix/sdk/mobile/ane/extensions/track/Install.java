/*
 * Logs an install with the given source string on the tracker returned by Setup.track for this
 * context.
 */
package com.meldelix.sdk.mobile.ane.extensions.track;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

/**
 * MeldelixTrack_logInstall(source).
 */
public class Install implements FREFunction {
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		Setup.track(context).logInstall(args[0].getAsString());
		return null;
	}
}
