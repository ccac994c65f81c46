/*
 * Forwards economy_reduceVirtualCurrency to the shared EconomyManager with a transaction id, a
 * currency code and an integer amount.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

/**
 * economy_reduceVirtualCurrency(transactionId, currencyCode, amount).
 */
public class ReduceVirtualCurrency implements FREFunction {
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		try {
			// All three arguments are required. A null one throws before reduceVirtualCurrency
			// runs, and the caller still receives null.
			EconomyManager.getSharedManager().reduceVirtualCurrency(args[0].getAsString(), args[1].getAsString(), args[2].getAsInt());
		} catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
		return null;
	}
}
