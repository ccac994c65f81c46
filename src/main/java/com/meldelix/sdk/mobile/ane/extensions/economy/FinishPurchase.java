/*
 * Parses argument 0 into a Purchase and hands it to EconomyManager.finishPurchase; this pairs with
 * the handlePurchase event that InitializeWithDelegate sends.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.model.Purchase;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

/**
 * economy_finishPurchase(purchaseJson): the purchase the delegate was asked to handle is done.
 */
public class FinishPurchase implements FREFunction {
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		try {
			EconomyManager.getSharedManager().finishPurchase(Purchase.fromJsonString(args[0].getAsString()));
		} catch (Exception e) {
			// Malformed purchase JSON is logged here, and finishPurchase is not called.
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
		return null;
	}
}
