/*
 * Sets the social network ID that Leaderboard uses. It maps the ActionScript string through
 * SocialUtil.SNID.getSNID and stores the result on the Leaderboard class itself, then returns
 * null.
 */
package com.meldelix.sdk.mobile.ane.extensions.leaderboard;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.api.Leaderboard;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

public class Setup implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		
		try {
			context.getActivity().getApplicationContext();
			String snid = args[0].getAsString();
			
			Leaderboard.setSnid(SocialUtil.SNID.getSNID(snid));
			
		} catch (Exception e) {
			// A missing argument or an exception from the lookup is only logged, and setSnid is
			// not called.
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
		
		return null;
	}
}
