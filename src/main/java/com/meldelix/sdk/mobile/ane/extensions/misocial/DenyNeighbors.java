/*
 * Sends an AS3 request to deny neighbors to MiSocial.denyNeighbors and reports the outcome
 * asynchronously. On success, the returned friends become a JSON object keyed by zid, delivered
 * with Utilities.callCallback and status 0, as in the other neighbor calls. On failure, the error
 * text is only logged, and a status event carrying just the numeric status is dispatched on the
 * context. For this reason the context is cast to ZdkANEContext before any work starts.
 */
package com.meldelix.sdk.mobile.ane.extensions.misocial;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Friend;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.sdk.misocial.MiSocial;
import com.meldelix.sdk.mobile.ane.Utilities;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DenyNeighbors implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		// It is final so the anonymous listener can use it in onError. The cast throws if the
		// context is not a ZdkANEContext.
		final ZdkANEContext zdkContext = (ZdkANEContext)context;
		
		try {
		    final String cbId = args[0].getAsString();
	        String snid = args[1].getAsString();
	        String neighborZidsJson = args[2].getAsString();
            // A parse failure here is caught below and only logged, and no callback or event
            // follows.
            JSONArray neighborZids = new JSONArray(neighborZidsJson);

            MiSocial.denyNeighbors(SocialUtil.SNID.getSNID(snid), neighborZids, new SocialUtil.SocialResponseListener<ArrayList<Friend>>(){
                @Override
                public void onRequestComplete(ArrayList<Friend> response) {
                        Log.i(ZdkANEContext.TAG, "GetFriendsOnSN: success");
                        
                        try {
                                JSONObject returnVal = new JSONObject();
                                
                                for (Friend f : response) {
                                        JSONObject json = new JSONObject();
                                        json.put("name", f.mName);
                                        json.put("zid", f.mZid);
                                        json.put("snid", f.mSNUID);
                                        // Friends are keyed by zid, so a duplicate zid keeps only
                                        // the later entry.
                                        returnVal.put(f.mZid, json);
                                }
                            	 Utilities.callCallback(context, cbId, returnVal, 0, "");                            	
                        }
                        catch(Exception e) {
                        	    Log.e(ZdkANEContext.TAG, e.getMessage(), e);                        	
                        }
                }
                @Override
                public void onError(int status, String error) {
                        Log.e(ZdkANEContext.TAG, "confirm neighbors: " + error);
                        JSONObject jsonData = new JSONObject();
                        
                        try {
                        	// The event level is the JSON text of {"error": status}; with status 3
                        	// it is {"error":3}. The cbId is passed as the event code, and the
                        	// error message is not included.
                        	jsonData.put("error", status);
                            zdkContext.dispatchStatusEventAsync(cbId, jsonData.toString());
                            
                        } catch (JSONException e) {
                            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
                        }                                
                }
        });
		}
		catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
		return null;
	}
}
