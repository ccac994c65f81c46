/*
 * Starts an economy transaction and hands its identifier string back to ActionScript.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

/**
 * economy_beginTransactionForReason(reason, checkpoint): the new transaction's id.
 */
public class BeginTransactionForReason implements FREFunction {
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		try {
			// A null checkpoint argument stays null instead of being read as a string. If anything
			// throws, the failure is logged and the caller receives null instead of an id.
			return FREObject.newObject(EconomyManager.getSharedManager().beginTransaction(args[0].getAsString(), (args[1] != null ? args[1].getAsString() : null)).getTransactionIdentifier());
		} catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
		return null;
	}
}
