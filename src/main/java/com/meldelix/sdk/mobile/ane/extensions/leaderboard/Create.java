/*
 * Creates a named leaderboard through the shared Leaderboard instance and reports the outcome to
 * ActionScript through a callback ID. The call returns null at once. The result comes later, when
 * the listener calls Utilities.callCallback with the same cbId, passing the response on success or
 * the status and error text on failure.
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

public class Create implements FREFunction {

	@Override
	public FREObject call(final FREContext context, FREObject[] passedArgs) {
		try{
			final String cbId = passedArgs[0].getAsString();
			final String name = passedArgs[1].getAsString();
			

			// Optional settings arrive as JSON text. A null argument and the literal text "null"
			// both leave optionalArgs null, while text such as {"a":1} becomes a JSONObject.
			String optionalArgsJson = "null";
			if(passedArgs[2] != null){
				optionalArgsJson = passedArgs[2].getAsString();
			}
			
			JSONObject optionalArgs = null;
			if(!optionalArgsJson.equals("null")){
				// Malformed JSON throws here and lands in the outer catch, so no create request is
				// sent.
				optionalArgs = new JSONObject( optionalArgsJson );
			}
			
			Context androidContext = context.getActivity().getApplicationContext();
			final Leaderboard leaderBoard = Leaderboard.getSharedInstance(androidContext);
			
			leaderBoard.create(name, optionalArgs, new SocialUtil.SocialResponseListener<JSONObject>(){
					
				@Override
				public void onRequestComplete(JSONObject response) {
					Log.i(ZdkANEContext.TAG, "Leaderboard create: success");
					
					try {
						// Success reports status 0 with an empty error string and passes the
						// response object on unchanged.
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
			// Only failures that happen before create returns are caught here; failures inside the
			// listener are logged within each listener.
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
		return null;
	}
}
