/*
 * Bridges economy_rewardVirtualItem to EconomyManager.rewardVirtual, passing the parsed item,
 * quantity and optional checkpoint, and returns the transaction id.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

/**
 * economy_rewardVirtualItem(itemJson, quantity, checkpoint): the transaction id.
 */
public class RewardVirtualItem implements FREFunction {
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		try {
			// There is no currency code, so quantity is at index 1 and the nullable checkpoint at
			// index 2, unlike the purchase calls.
			return FREObject.newObject(EconomyManager.getSharedManager().rewardVirtual(Item.fromJsonString(args[0].getAsString()), args[1].getAsInt(), (args[2] != null ? args[2].getAsString() : null)));
		} catch (Exception e) {
			// A failure yields null instead of a transaction id.
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
		return null;
	}
}
