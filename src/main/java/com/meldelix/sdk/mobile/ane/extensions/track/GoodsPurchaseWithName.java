/*
 * Serves both goods-purchase calls. The name is required, and whatever is at index 1 is handed to
 * Setup.json, so the short form depends on how Setup.json treats a missing index.
 */
package com.meldelix.sdk.mobile.ane.extensions.track;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

/**
 * MeldelixTrack_logGoodsPurchaseWithNameAndCustomTypes(name, customTypesJson), or
 * MeldelixTrack_logGoodsPurchase(name).
 */
public class GoodsPurchaseWithName implements FREFunction {
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		Setup.track(context).logGoodsPurchase(args[0].getAsString(), Setup.json(args, 1));
		return null;
	}
}
