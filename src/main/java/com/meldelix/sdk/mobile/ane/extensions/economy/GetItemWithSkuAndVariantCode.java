/*
 * Finds one catalog item by SKU plus variant code through the catalog's getItem and returns it as
 * JSON.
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
 * economy_itemWithSkuAndVariantCode(sku, variantCode): the item's JSON, or null.
 */
public class GetItemWithSkuAndVariantCode implements FREFunction {
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		try {
			// A null variant argument is passed on as null rather than read as a string, which
			// leaves matching without a variant to getItem. No match gives null.
			Item found = EconomyManager.getSharedManager().getCatalog().getItem(args[0].getAsString(), (args[1] != null ? args[1].getAsString() : null));
			return found == null ? null : FREObject.newObject(found.toJsonString());
		} catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
		return null;
	}
}
