/*
 * Returns the whole item inventory to ActionScript as one JSON object string, mapping each key to
 * its integer quantity; for example, entries a→3 and b→0 become {"a":3,"b":0}, with key order not
 * guaranteed.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

import java.util.Map;

import org.json.JSONObject;

public class GetFullInventory implements FREFunction
{
	@Override
	public FREObject call(FREContext context, FREObject[] args)
	{
		FREObject balance = null;
		try
		{
			Map<String, Integer> inventory = EconomyManager.getSharedManager().getFullInventory();
			JSONObject balancesJson = new JSONObject();
			for(Map.Entry<String, Integer> inv : inventory.entrySet()) {
				balancesJson.put(inv.getKey(), inv.getValue());
			}

			return FREObject.newObject(balancesJson.toString());

		} catch (Exception e) {
			// Any failure is logged, including a null map from the manager. The method then falls
			// through and returns null, so the caller gets null rather than an empty object.
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
		return balance;
	}
}
