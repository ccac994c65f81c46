/*
 * Fetches the configuration of a named leaderboard and hands the resulting object to ActionScript
 * under the given callback ID. Like Create, it returns null immediately and later reports either
 * success with status 0 or failure with the listener's status and error.
 */
package com.meldelix.sdk.mobile.ane.extensions.leaderboard;

import android.content.Context;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.api.Leaderboard;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.sdk.mobile.ane.Utilities;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

import org.json.JSONObject;

public class GetConfig implements FREFunction {
	@Override
	public FREObject call(final FREContext context, FREObject[] passedArgs) {
		try{
			// cbId and context are final because the anonymous listener reads them after call has
			// returned.
			final String cbId = passedArgs[0].getAsString();
			final String name = passedArgs[1].getAsString();
			
			Context androidContext = context.getActivity().getApplicationContext();
			final Leaderboard leaderBoard = Leaderboard.getSharedInstance(androidContext);
			
			leaderBoard.getConfig(name, new SocialUtil.SocialResponseListener<JSONObject>(){
					
				@Override
				public void onRequestComplete(JSONObject response) {
					Log.i(ZdkANEContext.TAG, "Leaderboard getConfig: success");
					try {
						// The response object is forwarded without wrapping, unlike the array
						// results of Delete, GetList and SetScore.
						Utilities.callCallback(context, cbId, response, 0, "");
					} catch (Exception e) {
						Log.e(ZdkANEContext.TAG, e.getMessage(), e);
					}
				}
				@Override
				public void onError(int status, String error) {
					try {
						Utilities.callCallback(context, cbId, null, status, error);
					} catch (Exception e) {
						Log.e(ZdkANEContext.TAG, e.getMessage(), e);
					}
				}
			});
		}catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
		return null;
	}
}
