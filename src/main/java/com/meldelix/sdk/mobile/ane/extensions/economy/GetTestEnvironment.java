/*
 * Reads the test environment from the shared EconomyConfiguration and returns it to ActionScript
 * as a string.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.util.EconomyConfiguration;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

/**
 * economy_getTestEnvironment(): the EconomyManager.TestEnvironment name.
 */
public class GetTestEnvironment implements FREFunction {
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		try {
			// name() gives the enum constant's declared name exactly, so the string matches the
			// Java constant.
			return FREObject.newObject(EconomyConfiguration.sharedConfiguration().getTestEnvironment().name());
		} catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
		return null;
	}
}
