/*
 * Sends a first-time-user-experience completion to the install tracker, taking the user ID and
 * network ID from the ActionScript arguments; it returns null.
 */
package com.meldelix.sdk.mobile.ane.extensions.installtracker;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.sdk.installtracker.InstallTracker;
import com.meldelix.sdk.installtracker.InstallTrackerSetup;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

public class FTUECompletedRequest implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		try {
			String snuid = args[0].getAsString();
			int snid = args[1].getAsInt();
			// Arguments arrive as (snuid, snid) but ftueComplete takes snid before snuid; snid is
			// turned into its decimal text, e.g. 1 gives "1".
			InstallTracker.getInstance(context.getActivity().getApplicationContext()).ftueComplete(InstallTrackerSetup.gameId, snid+"", snuid);
		} catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
		
		return null;
	} 
}
