/*
 * Starts the economy for a player identified by a numeric user id and token, reporting to
 * ActionScript through two callback ids rather than the return value. call parses args[1] as a
 * long, reads the token from args[2] and the callback ids from args[3] and args[4]. It then passes
 * them with a StartupListener to EconomyManager.startup. As in the social-id handler, cache
 * availability goes to the first callback id and success or error to the second.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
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

public class StartupWithSnid5 implements FREFunction {
	@Override
	public FREObject call(final FREContext context, FREObject[] args) {
		try
		{
			// Long.parseLong throws NumberFormatException for non-numeric text such as "12a". The
			// outer catch logs it, so startup is never called and no callback fires.
			Long snuid = Long.parseLong(args[1].getAsString());
			String token = args[2].getAsString();
			final String CacheAvaialbleCbId = args[3].getAsString();
			final String OnResultCbId = args[4].getAsString();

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
						// Success reports false here, because cache readiness arrives only through
						// onCacheAvailable.
						returnData.put("isLocalCacheAvailable",false);
						Utilities.callCallback(context, OnResultCbId, returnData, 0, "");
					}
					catch(JSONException e)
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

			EconomyManager.getSharedManager().startup(snuid, token, startupListener);
		}
		catch (Exception ex)
		{
			Log.e(ZdkANEContext.TAG, ex.getMessage(), ex);
		}
		// Always null, because results arrive only through the callbacks.
		return null;
	}
}
