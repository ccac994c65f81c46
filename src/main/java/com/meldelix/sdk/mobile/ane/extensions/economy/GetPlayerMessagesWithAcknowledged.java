/*
 * Returns the player messages EconomyManager.getPlayerMessages gives for the acknowledged flag in
 * args[0], as a JSON array string in list order. Each message is reparsed from its own JSON string
 * so that it nests as an object.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.model.PlayerMessage;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetPlayerMessagesWithAcknowledged implements FREFunction {
	@Override
	public FREObject call(FREContext context, FREObject[] args)
	{
		FREObject messageData = null;
		try
		{
			// A missing or non-boolean argument throws here. The error is logged and null is
			// returned.
			boolean acknowledged = args[0].getAsBool();

			List<PlayerMessage> playerMessages = EconomyManager.getSharedManager().getPlayerMessages(acknowledged);
			JSONArray messagesJson = new JSONArray();
			for(int i = 0; i < playerMessages.size(); i++) {
				PlayerMessage message = playerMessages.get(i);
				messagesJson.put(i, new JSONObject(message.toJsonString()));
			}

			return FREObject.newObject(messagesJson.toString());
		} catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
		return messageData;
	}
}
