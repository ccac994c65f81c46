/*
 * Forwards an AS3 request to confirm neighbors. It parses the callback id, a network id string and
 * a JSON array of zids from the first three arguments, hands them to MiSocial.confirmNeighbors and
 * returns null. When the SDK answers, the listener replies through Utilities.callCallback under
 * the same callback id. A success carries the friends as a JSON object with status 0, and an error
 * carries null data with the SDK's status and error text. The network id is converted inline, so
 * ConnectToSN.snid is not written here.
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

public class ConfirmNeighbors implements FREFunction {
    public ConfirmNeighbors() {
    }

    public FREObject call(FREContext context, FREObject[] args)
    {
        try {
            final String cbId = args[0].getAsString();
            String snid = args[1].getAsString();
            String neighborZidsJson = args[2].getAsString();

            // Parsing happens before the SDK call, so malformed JSON stops the request; it is only
            // logged and AS3 gets no callback.
            JSONArray neighborZids = new JSONArray(neighborZidsJson);

            MiSocial.confirmNeighbors(SocialUtil.SNID.getSNID(snid), neighborZids, new SocialUtil.SocialResponseListener<ArrayList<Friend>>() {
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
                            // Each friend becomes {name, zid, snid} stored under its own zid. For
                            // example, friends with zids "a" and "b" give {"a":{...},"b":{...}}.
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
