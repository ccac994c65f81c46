/*
 * Requests the entries of a named leaderboard, with an optional filter and optional JSON options,
 * and returns them to ActionScript by callback ID. Arguments are read in a fixed order: callback
 * ID, name, filter, options, and the last two may be null. The array result is wrapped under
 * "responseArray" before the callback, and call itself returns null.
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

public class GetList implements FREFunction {
	

	@Override
	public FREObject call(final FREContext context, FREObject[] passedArgs) {
		try{
			final String cbId = passedArgs[0].getAsString();
			final String name = passedArgs[1].getAsString();
			
			// A null third argument falls back to the "top" filter; any non-null text is passed on
			// without checking.
			String filter = "top";
			if(passedArgs[2] != null){
				filter = passedArgs[2].getAsString();
			}
			
			// Options follow the same rule as in Create: null or the text "null" means no options,
			// and anything else must parse as a JSON object.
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
			
			leaderBoard.getList(name, filter, optionalArgs, new SocialUtil.SocialResponseListener<JSONArray>(){
					
				@Override
				public void onRequestComplete(JSONArray response) {
					Log.i(ZdkANEContext.TAG, "Leaderboard getList: success");
					try {
						JSONObject returnData = new JSONObject();
						// If wrapping fails, the exception is logged and ActionScript gets no
						// callback for this request.
						returnData.put("responseArray", response);
						Utilities.callCallback(context, cbId, returnData, 0, "");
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
			// An out-of-range argument index or bad JSON ends up here, and no list request is
			// made.
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
		
		return null;
	}
}
