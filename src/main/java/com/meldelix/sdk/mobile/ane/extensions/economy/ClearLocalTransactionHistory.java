/*
 * Calls wipeTransactionHistory on the LocalStorage singleton directly rather than going through
 * EconomyManager.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

/**
 * economy_clearLocalTransactionHistory(): deletes the transaction records kept on the device.
 */
public class ClearLocalTransactionHistory implements FREFunction {
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		try {
			LocalStorage.getInstance().wipeTransactionHistory();
		} catch (Exception e) {
			// Takes no arguments. Any exception is logged and the ActionScript caller still
			// receives null.
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
		return null;
	}
}
