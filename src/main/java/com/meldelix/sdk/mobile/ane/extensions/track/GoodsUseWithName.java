/*
 * Reads the goods name and an integer count and passes both to the tracker's logGoodsUse, with no
 * exception handling here.
 */
package com.meldelix.sdk.mobile.ane.extensions.track;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

/**
 * MeldelixTrack_logGoodsUse(name, count): logs the use of goods.
 */
public class GoodsUseWithName implements FREFunction {
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		Setup.track(context).logGoodsUse(args[0].getAsString(), args[1].getAsInt());
		return null;
	}
}
