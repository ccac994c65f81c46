/*
 * Runs the three-argument checkBalance, which also takes a currency code, for an item parsed from
 * JSON and an int quantity.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

/**
 * economy_hasSufficientAmount3(itemJson, currencyCode or null, quantity): whether the player can pay.
 */
public class HasSufficientAmount3 implements FREFunction {
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		try {
			// A null currency argument is passed through as null instead of being read, so this
			// one function covers calls with or without a currency. Errors return null.
			return FREObject.newObject(EconomyManager.getSharedManager().checkBalance(Item.fromJsonString(args[0].getAsString()), (args[1] != null ? args[1].getAsString() : null), args[2].getAsInt()));
		} catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
		return null;
	}
}
