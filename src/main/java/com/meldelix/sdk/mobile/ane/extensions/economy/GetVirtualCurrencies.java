/*
 * Serializes every currency from EconomyManager.getCurrencies into a JSON array string, where
 * element i is currencies.get(i).toJsonObject(), and returns it to ActionScript.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.model.Currency;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

import java.util.List;

import org.json.JSONArray;

public class GetVirtualCurrencies implements FREFunction
{
	@Override
	public FREObject call(FREContext context, FREObject[] args)
	{
		FREObject barray = null;		
		
		try 
		{
			List<Currency> currencies = EconomyManager.getSharedManager().getCurrencies();
			JSONArray currenciesJson = new JSONArray();
			for(int i = 0; i < currencies.size(); i++) {
				currenciesJson.put(i, currencies.get(i).toJsonObject());
			}
		
			return FREObject.newObject(currenciesJson.toString());
		
		} catch (Exception e) {
			// The fetch sits inside the try, so errors from the manager and from serialization are
			// both logged here and null is returned.
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
		return barray;
	}
}
