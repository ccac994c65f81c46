/*
 * Passes the locale identifier string to the tracker's logLanguage as given, without any parsing
 * here.
 */
package com.meldelix.sdk.mobile.ane.extensions.track;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

/**
 * MeldelixTrack_logLanguage(localeIdentifier).
 */
public class LanguageForLocaleIndentifier implements FREFunction {
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		Setup.track(context).logLanguage(args[0].getAsString());
		return null;
	}
}
