/*
 * Logs the player's age, read as an int, and gender string through the tracker from Setup.track.
 */
package com.meldelix.sdk.mobile.ane.extensions.track;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

/**
 * MeldelixTrack_logDemographic(age, gender).
 */
public class DemographicAge implements FREFunction {
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		Setup.track(context).logDemographic(args[0].getAsInt(), args[1].getAsString());
		return null;
	}
}
