package com.meldelix.sdk.mobile.ane.extensions.installtracker;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.sdk.installtracker.InstallTracker;
import com.meldelix.sdk.installtracker.InstallTrackerSetup;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

/**
 * Exported function installtracker_sendAppFirstLaunchRequest, no arguments: sends the first-launch
 * request. Any failure is logged, and the caller always gets null.
 */
public class AppLaunchRequest implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		try {
			InstallTracker.getInstance(context.getActivity().getApplicationContext()).appLaunch(InstallTrackerSetup.gameId);
		} catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
		return null;
	}
}
