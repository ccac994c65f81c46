/*
 * Starts the economy for a player identified by a social-network id string and reports the outcome
 * to ActionScript through callbacks, not through the return value. call reads the id and two
 * callback ids and builds a StartupListener that captures the context and those ids. It converts
 * the id with SocialUtil.SNID.getSNID and hands both to EconomyManager.startup. The listener sends
 * cache availability to one callback id and success or error to the other, each with an
 * isLocalCacheAvailable flag.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.listener.StartupListener;
import com.meldelix.sdk.economy.model.PlayerMessage;
import com.meldelix.sdk.mobile.ane.Utilities;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartupWithSnid3 implements FREFunction {

	@Override
	public FREObject call(final FREContext context, FREObject[] args) {
		try
        {
            // args[1] receives the cache-ready notification and args[2] the final success or
            // error. Both are final so that the anonymous listener can capture them.
            String snid = args[0].getAsString();
            final String CacheAvaialbleCbId= args[1].getAsString();
            final String OnResultCbId = args[2].getAsString();

            StartupListener startupListener = new StartupListener()
            {
				@Override
				public void onStartupSuccess(List<PlayerMessage> unacknowledgedPlayerMessages)
				{
					JSONObject returnData = new JSONObject();
					try
					{
						JSONArray jsonPlayerMessages = new JSONArray();
						for (int i = 0; i < unacknowledgedPlayerMessages.size(); i++)
						{
							JSONObject jo=new JSONObject((unacknowledgedPlayerMessages.get(i)).toJsonString());
							jsonPlayerMessages.put(i,jo);
						}
						returnData.put("unacknowledgedPlayerMessages",jsonPlayerMessages);
						// Success always reports false here, because cache availability is
						// signalled separately through onCacheAvailable.
						returnData.put("isLocalCacheAvailable",false);
						// Error code 0 with an empty message marks success to the callback.
						Utilities.callCallback(context, OnResultCbId, returnData, 0, "");
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}

				@Override
				public void onStartupError(EconomyErrorCode errorCode, String errorMessage, boolean isLocalCacheAvailable)
				{
					JSONObject returnData = new JSONObject();
					try
					{
						returnData.put("isLocalCacheAvailable",isLocalCacheAvailable);
						Utilities.callCallback(context, OnResultCbId, returnData, errorCode.getErrorCode(), errorMessage);
					}
					catch(JSONException ex) {
						Log.e(ZdkANEContext.TAG, ex.getMessage(), ex);
					}
				}

				@Override
				public void onCacheAvailable()
				{
					JSONObject returnData = new JSONObject();
					try
					{
						returnData.put("isLocalCacheAvailable",true);
						Utilities.callCallback(context, CacheAvaialbleCbId, returnData,0,"");
					}
					catch(JSONException ex) {
						ex.printStackTrace();
					}
				}

			};

            SocialUtil.SNID snidEnum = SocialUtil.SNID.getSNID(snid);
			EconomyManager.getSharedManager().startup(snidEnum,startupListener);
        }
        catch (Exception ex)
        {
            Log.e(ZdkANEContext.TAG, ex.getMessage(), ex);
        }
        // Always null. Results reach ActionScript only through the callbacks, and an exception
        // thrown before startup is logged with no callback fired.
        return null;
	}
}
