/*
 * Resolves a currency code through EconomyManager.getCurrency, not through the catalog object, and
 * returns the currency as JSON.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.model.Currency;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

/**
 * economy_currencyWithCode(code): the currency's JSON, or null.
 */
public class GetCurrencyWithCode implements FREFunction {
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		try {
			Currency found = EconomyManager.getSharedManager().getCurrency(args[0].getAsString());
			// An unknown code returns null instead of JSON. Any exception, such as an unreadable
			// argument, is logged and also returns null.
			return found == null ? null : FREObject.newObject(found.toJsonString());
		} catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
		return null;
	}
}
