/*
 * Forwards an incentive request to EconomyManager.applyIncentive with the item JSON parsed into an
 * Item, the optional extra data parsed into a JSONObject, and a CallbackRequestListener that
 * reports the outcome to the given callback id.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

import org.json.JSONObject;

/**
 * economy_applyIncentive(itemJson, xDataJson or null, cbId).
 */
public class ApplyIncentive implements FREFunction {
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		try {
			String xData = (args[1] != null ? args[1].getAsString() : null);
			EconomyManager.getSharedManager().applyIncentive(Item.fromJsonString(args[0].getAsString()), xData == null ? null : new JSONObject(xData), new CallbackRequestListener(context, args[2].getAsString()));
		} catch (Exception e) {
			// If parsing fails here, applyIncentive never runs, so the callback is never called.
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
		return null;
	}
}
