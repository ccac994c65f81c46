/*
 * Fetches one page of friends on a network through MiSocial.getFriendsOnSN and reports it to AS3
 * through Utilities.callCallback under the given callback id. The arguments are callback id,
 * network id, offset and limit. The page comes back as a JSON object keyed by zid with status 0,
 * or as null data with the SDK status and error on failure.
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

import org.json.JSONObject;

public class GetPaginatedFriendsOnSN implements FREFunction {
    public GetPaginatedFriendsOnSN() { }

    public FREObject call(FREContext context, FREObject[] args) {
        try {
            final String cbId = args[0].getAsString();
            String snid = args[1].getAsString();
            int offset = args[2].getAsInt();
            int limit = args[3].getAsInt();

            // AS3 passes offset before limit, but the SDK takes limit first. For example, offset
            // 20 and limit 10 become getFriendsOnSN(snid, 10, 20, listener).
            MiSocial.getFriendsOnSN(SocialUtil.SNID.getSNID(snid), limit, offset, new SocialUtil.SocialResponseListener<ArrayList<Friend>>() {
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
                            // A zid seen twice in a page keeps only the later friend.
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
                    try {
                        // Failures reuse the same callback id with null data.
                        Utilities.callCallback(context, cbId, null, status, error);
                    } catch (Exception e) {
                        Log.e(ZdkANEContext.TAG, e.getMessage(), e);
                    }
                }
            });
        } catch (Exception e) {
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        }
        return null;
    }
}
