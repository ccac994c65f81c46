/*
 * Deletes a named leaderboard through the shared Leaderboard and reports back to ActionScript by
 * callback ID. The array response is wrapped in an object under "responseArray" before the
 * callback, the same way GetList and SetScore return arrays.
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

import org.json.JSONArray;
import org.json.JSONObject;

public class Delete implements FREFunction {

	@Override
	public FREObject call(final FREContext context, FREObject[] passedArgs) {
		try{
			// Both arguments are required; a missing one throws before any request is made and is
			// only logged.
			final String cbId = passedArgs[0].getAsString();
			final String name = passedArgs[1].getAsString();
			
			Context androidContext = context.getActivity().getApplicationContext();
			final Leaderboard leaderBoard = Leaderboard.getSharedInstance(androidContext);
			
			leaderBoard.delete(name, new SocialUtil.SocialResponseListener<JSONArray>(){
					
				@Override
				public void onRequestComplete(JSONArray response) {
					Log.i(ZdkANEContext.TAG, "Leaderboard delete: success");
					try {
						JSONObject returnData = new JSONObject();
						// put can throw JSONException, which is caught below; callCallback is then
						// skipped and only a log entry remains.
						returnData.put("responseArray", response);
						Utilities.callCallback(context, cbId, returnData, 0, "");
					} catch (Exception e) {
						Log.e(ZdkANEContext.TAG, e.getMessage(), e);
					}
				}
				@Override
				public void onError(int status, String error) {
					try {
						// Failure passes a null result together with the status and error text
						// from the request.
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
