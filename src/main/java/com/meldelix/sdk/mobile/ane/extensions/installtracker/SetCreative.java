package com.meldelix.sdk.mobile.ane.extensions.installtracker;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.sdk.installtracker.InstallTrackerSetup;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

/**
 * Exported function installtracker_setCreative, (creative): the ad creative the install is credited
 * to. Any failure is logged, and the caller always gets null.
 */
public class SetCreative implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		try {
			InstallTrackerSetup.creative = args[0].getAsString();
		} catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
		return null;
	}
}
