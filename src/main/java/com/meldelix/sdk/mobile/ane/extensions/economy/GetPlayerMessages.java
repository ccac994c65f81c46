/*
 * Returns every player message in the local storage's in-memory cache as a JSON array string. It
 * reads that cache directly rather than going through EconomyManager.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.PlayerMessage;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetPlayerMessages implements FREFunction {
	@Override
	public FREObject call(FREContext context, FREObject[] args) 
	{
		FREObject messageData = null;		

		// This read happens before the try, so a failure here propagates to the caller instead of
		// being logged.
		List<PlayerMessage> playerMessages = LocalStorage.getInstance().getInMemoryCache().getAllPlayerMessages();
		try 
		{
			JSONArray messagesJson = new JSONArray();
			for(int i = 0; i < playerMessages.size(); i++) {
				PlayerMessage message = playerMessages.get(i);
				// Each message is serialized to a string and then reparsed into a JSONObject. This
				// makes it nest as an object instead of as an escaped string inside the array.
				messagesJson.put(i, new JSONObject(message.toJsonString()));
			}

			return FREObject.newObject(messagesJson.toString());
		} catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
		return messageData;
	}
}
