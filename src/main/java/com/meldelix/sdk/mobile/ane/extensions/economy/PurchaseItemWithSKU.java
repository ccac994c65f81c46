/*
 * Forwards economy_purchaseItemWithSku to EconomyManager.purchase with the SKU string and two
 * Price objects parsed from JSON. Nothing is returned to the caller.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.model.Price;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

/**
 * economy_purchaseItemWithSku(sku, priceJson, localizedPriceJson or null): buys with real money; the delegate hears the outcome.
 */
public class PurchaseItemWithSKU implements FREFunction {
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		try {
			// When the third argument is null, Price.fromJsonString receives null rather than a
			// string. Anything it throws is logged below, and no purchase is made.
			EconomyManager.getSharedManager().purchase(args[0].getAsString(), Price.fromJsonString(args[1].getAsString()), Price.fromJsonString((args[2] != null ? args[2].getAsString() : null)));
		} catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
		return null;
	}
}
