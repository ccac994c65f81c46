/*
 * Submits an integer score to a named leaderboard with optional JSON settings and returns the
 * resulting array to ActionScript by callback ID. The argument order is callback ID, name, score,
 * options, and only the options may be null. As in the other leaderboard handlers, results come
 * back through Utilities.callCallback, and call returns null.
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

public class SetScore implements FREFunction {

	@Override
	public FREObject call(final FREContext context, FREObject[] passedArgs) {
		try{
			final String cbId = passedArgs[0].getAsString();
			final String name = passedArgs[1].getAsString();
			// The score is required and is read as an int; a null or non-integer argument throws
			// and is logged, so nothing is sent.
			int value = passedArgs[2].getAsInt();
			

			// A null fourth argument and the text "null" both mean no options.
			String optionalArgsJson = "null";
			if(passedArgs[3] != null){
				optionalArgsJson = passedArgs[3].getAsString();
			}
			
			JSONObject optionalArgs = null;
			if(!optionalArgsJson.equals("null")){
				optionalArgs = new JSONObject( optionalArgsJson );
			}
			
			Context androidContext = context.getActivity().getApplicationContext();
			final Leaderboard leaderBoard = Leaderboard.getSharedInstance(androidContext);
			
			leaderBoard.setScore(name, value, optionalArgs, new SocialUtil.SocialResponseListener<JSONArray>(){
				
				@Override
				public void onRequestComplete(JSONArray response) {
					Log.i(ZdkANEContext.TAG, "Leaderboard setScore: success");
					try {
						JSONObject returnData = new JSONObject();
						// The array is wrapped under "responseArray", so a result array arrives as
						// {"responseArray":[...]}.
						returnData.put("responseArray", response);
						Utilities.callCallback(context, cbId, returnData, 0, "");
					} catch (Exception e) {
						Log.e(ZdkANEContext.TAG, e.getMessage(), e);
					}
				}
				@Override
				public void onError(int status, String error) {
					try {
						// Errors pass a null result, so ActionScript gets only the status and the
						// error text.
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
