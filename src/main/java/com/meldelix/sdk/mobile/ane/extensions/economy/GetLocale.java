/*
 * Reports the JVM's default locale in its toString form and does not touch the economy manager.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

import java.util.Locale;

/**
 * economy_locale(): the device's locale, e.g. "en_US".
 */
public class GetLocale implements FREFunction {
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		try {
			// Locale.getDefault is read on every call, so a change to the default shows up on the
			// next call.
			return FREObject.newObject(Locale.getDefault().toString());
		} catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
		return null;
	}
}
