/*
 * Returns the goods that EconomyManager.getGoods gives for the type string in args[0], each
 * serialized with toJsonObject into a JSON array string in list order.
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

public class GetGoodsOfType implements FREFunction
{
	@Override
	public FREObject call(FREContext context, FREObject[] args)
	{
		FREObject barray = null;
		
		try 
		{
			// A missing or non-string first argument throws inside the try. The error is logged
			// and null is returned rather than an empty array.
			String goodsType = args[0].getAsString();
			
			List<Good> goods = EconomyManager.getSharedManager().getGoods(goodsType);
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
