/*
 * Handles an AS3 request to add neighbors on a social network. It reads a callback id, a network
 * id string and the text of a JSON array of zids, converts the network id with
 * SocialUtil.SNID.getSNID, stores it in the static ConnectToSN.snid and passes the request to
 * MiSocial.addNeighbors. The listener turns the returned friends into one JSON object keyed by zid
 * and sends it through Utilities.callCallback with status 0. On error it sends null data with the
 * SDK's status and error text, and call itself returns null on every path.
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
import org.json.JSONObject;

public class AddNeighbors implements FREFunction {
    public AddNeighbors() { }
    public FREObject call(FREContext context, FREObject[] args)
    {
        try {
            final String cbId = args[0].getAsString();
            String snid = args[1].getAsString();
            String neighborZidsJson = args[2].getAsString();

            // A JSONException is thrown if the text is not a JSON array. The outer catch then only
            // logs it, and no callback reaches AS3.
            JSONArray neighborZids = new JSONArray(neighborZidsJson);
        	// This overwrites the shared ConnectToSN.snid, which the login activity reads.
        	ConnectToSN.snid = SocialUtil.SNID.getSNID(snid);
        	MiSocial.addNeighbors(ConnectToSN.snid, neighborZids, new SocialUtil.SocialResponseListener<ArrayList<Friend>>() {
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
	        				// Entries are keyed by zid, so when two friends share a zid only the
	        				// later one is kept. An empty list gives {} with status 0.
	        				returnVal.put(f.mZid, json);
	        			}
	        			Utilities.callCallback(context, cbId, returnVal, 0, "");
        			}
        			catch (Exception e) {
        				Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        			}
   				}

   				@Override
   				public void onError(int status, String error) {
        			try {
        				Utilities.callCallback(context, cbId, null, status, error);
        			}
        			catch (Exception e) {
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
