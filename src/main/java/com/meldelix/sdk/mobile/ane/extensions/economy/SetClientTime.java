/*
 * Passes the client time string from economy_setClientTime straight to
 * EconomyManager.setClientTime. No parsing or format check happens on this side.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

/**
 * economy_setClientTime(time): the client time the server is told (ISO 8601).
 */
public class SetClientTime implements FREFunction {
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		try {
			// A null argument throws and is logged, and setClientTime is then not called.
			EconomyManager.getSharedManager().setClientTime(args[0].getAsString());
		} catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
		return null;
	}
}
