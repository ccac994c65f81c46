/*
 * Sends AS3 the friend list returned by MiSocial.getFriendsWithRecentlySentRequestsOnSN, as a JSON
 * object keyed by zid with status 0. The SDK returns the list directly, so the callback fires
 * before call returns.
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

public class GetFriendsWithRecentlySentRequestOnSN implements FREFunction {

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        try {
            final String cbId = args[0].getAsString();
            String snid = args[1].getAsString();

            // There is no listener and no error path. Any exception here, including one from a
            // null list, is only logged, and AS3 gets no callback.
            ArrayList<Friend> response = MiSocial.getFriendsWithRecentlySentRequestsOnSN(SocialUtil.SNID.getSNID(snid));
            Log.i(ZdkANEContext.TAG, "GetFriendsOnSN: success");

            JSONObject returnVal = new JSONObject();

            for (Friend f : response) {
                JSONObject json = new JSONObject();
                json.put("name", f.mName);
                json.put("zid", f.mZid);
                json.put("snid", f.mSNUID);
                // A zid that appears twice keeps only the later friend.
                returnVal.put(f.mZid, json);
            }

            Utilities.callCallback(context, cbId, returnVal, 0, "");
        }
        catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
        return null;
    }
}
