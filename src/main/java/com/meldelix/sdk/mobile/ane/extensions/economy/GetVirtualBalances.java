/*
 * Returns every virtual balance from EconomyManager as a JSON object string, using the map's
 * string keys and long amounts; for example, a map {A=500} becomes {"A":500}.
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

public class GetVirtualBalances implements FREFunction 
{
	@Override
	public FREObject call(FREContext context, FREObject[] args)
	{
		FREObject balance = null;
		try
		{
			Map<String,Long> balances = EconomyManager.getSharedManager().getVirtualBalances();
			JSONObject balancesJson = new JSONObject();
			for(Map.Entry<String, Long> entry : balances.entrySet()) {
				balancesJson.put(entry.getKey(), entry.getValue());
			}
		
			return FREObject.newObject(balancesJson.toString());
		
		} catch (Exception e) {
			// Any exception is logged, including a null map, and null is returned instead of an
			// empty object.
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
		return balance;
	 }
}
