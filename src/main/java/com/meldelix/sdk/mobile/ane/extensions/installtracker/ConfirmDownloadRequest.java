/*
 * Reports a download confirmation to the install tracker for the game ID held in
 * InstallTrackerSetup.gameId; it reads no arguments and returns null.
 */
package com.meldelix.sdk.mobile.ane.extensions.installtracker;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.sdk.installtracker.InstallTracker;
import com.meldelix.sdk.installtracker.InstallTrackerSetup;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

public class ConfirmDownloadRequest implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		try {
			InstallTracker.getInstance(context.getActivity().getApplicationContext()).adNetworkConfirmDownload(InstallTrackerSetup.gameId);
		} catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
		
		return null;
	}
}
