/*
 * Serializes every good from the shared EconomyManager into a JSON array string, one element per
 * good in list order, built from each good's toJsonObject.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.model.Good;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

import java.util.List;

import org.json.JSONArray;

public class GetGoods implements FREFunction
{
	@Override
	public FREObject call(FREContext context, FREObject[] args) 
	{
		FREObject barray = null;		
		// The list is fetched before the try, so an exception from getGoods is not caught here.
		// Only serialization failures are logged and return null.
		List<Good> goods = EconomyManager.getSharedManager().getGoods();
		try 
		{
			JSONArray goodsJson = new JSONArray();
			for(int i = 0; i < goods.size(); i++) {
				Good good = goods.get(i);
				goodsJson.put(i, good.toJsonObject());
			}

			return FREObject.newObject(goodsJson.toString());
		} catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
		return barray;
	}
}
