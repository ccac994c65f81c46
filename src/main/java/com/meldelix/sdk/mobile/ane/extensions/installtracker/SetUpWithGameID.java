package com.meldelix.sdk.mobile.ane.extensions.installtracker;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.sdk.installtracker.InstallTrackerSetup;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

/**
 * Exported function installtracker_setupWithGameID, (gameId): the game the requests are for. Any
 * failure is logged, and the caller always gets null.
 */
public class SetUpWithGameID implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		try {
			InstallTrackerSetup.gameId = args[0].getAsString();
		} catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
		return null;
	}
}
