package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

/**
 * economy_setStoreKitItemSKUS(skus): StoreKit is iOS's; on Android the call is accepted and does
 * nothing.
 */
public class SetStoreKitItemsSKUs implements FREFunction {
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		return null;
	}
}
