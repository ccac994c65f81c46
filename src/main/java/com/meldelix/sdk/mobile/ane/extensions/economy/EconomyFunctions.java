/*
 * Fills a name-to-handler map with every economy operation the native extension exposes, so each
 * string key becomes a function the ActionScript side can call by that name. addFunctions only
 * writes into the map it is given and keeps no state of its own. Each entry gets its own new
 * handler instance, so handlers share nothing through this class. The groups marked by comments
 * are for reading only and have no effect on lookup.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREFunction;
import com.meldelix.sdk.mobile.ane.extensions.NullFREFunction;

import java.util.Map;

public class EconomyFunctions 
{
	/**
	 * Adds every economy entry to functionMap. Map.put replaces any earlier value under the same
	 * key, so calling this after another registrar that used one of these "economy_" keys
	 * overrides that entry. The map must be non-null and mutable, or the first put throws and no
	 * later entries are added.
	 */
	public static void addFunctions(Map<String, FREFunction> functionMap)
	{
		// Keys are the exact strings ActionScript passes when it invokes a native function.
		// Renaming a handler class therefore leaves callers unaffected, while changing a key
		// breaks every caller that uses the old string. economy_initialize is the only key here
		// bound to NullFREFunction instead of its own economy handler class.
		functionMap.put("economy_initialize", new NullFREFunction());
		functionMap.put("economy_initializeWithDelegate", new InitializeWithDelegate());
		// The two startup entries differ in how the player is identified. The "3" handler reads a
		// social-network id string plus two callback ids from three arguments. The "5" handler
		// reads a numeric user id, a token and two callback ids from argument slots up to index 4.
		functionMap.put("economy_startupWithSnid3", new StartupWithSnid3());
		functionMap.put("economy_startupWithSnid5", new StartupWithSnid5());
		functionMap.put("economy_startSyncTimerWithPlayerDataInterval", new StartSyncTimer());
		functionMap.put("economy_stopSyncTimer", new StopSyncTimer());
		functionMap.put("economy_close", new Close());
		functionMap.put("economy_hasStarted", new HasStarted());
		functionMap.put("economy_offlineModeAvailable", new OfflineModeAvailable());
		functionMap.put("economy_clearAllData", new ClearAllData());
		functionMap.put("economy_clearLocalTransactionHistory", new ClearLocalTransactionHistory());
		functionMap.put("economy_setUseTestEnvironment", new SetUseTestEnvironment());
		functionMap.put("economy_getTestEnvironment", new GetTestEnvironment());
		functionMap.put("economy_setDeveloperMode", new SetDeveloperMode());
		functionMap.put("economy_setClientTime", new SetClientTime());
		functionMap.put("economy_setUseCurrentClientTime", new SetUseCurrentClientTIme());
		functionMap.put("economy_setOverrideApiUrl", new SetOverrideApiUrl());
		functionMap.put("economy_locale", new GetLocale());

		// StoreKit
		functionMap.put("economy_setStoreKitItemSKUS", new SetStoreKitItemsSKUs());

		// Fetching real money goods
		functionMap.put("economy_fetchCatalogWithBlock", new FetchCatalog());
		functionMap.put("economy_fetchCurrenciesAndGoodsWithBlock", new FetchCurrenciesAndGoods());
		functionMap.put("economy_catalog", new GetCatalog());
		functionMap.put("economy_goods", new GetGoods());
		functionMap.put("economy_goodWithCode", new GetGoodWithCode());
		functionMap.put("economy_goodsOfType", new GetGoodsOfType());
		functionMap.put("economy_itemWithSkuAndVariantCode", new GetItemWithSkuAndVariantCode());
		functionMap.put("economy_itemWithCode", new GetItemWithCode());
		functionMap.put("economy_itemWithSku", new GetItemWithSku());
		functionMap.put("economy_categoryWithCode", new GetCategoryWithCode());
		functionMap.put("economy_campaignWithCode", new GetCampaignWithCode());

		// Purchasing a real money good
		functionMap.put("economy_purchaseItemWithSku", new PurchaseItemWithSKU());
		functionMap.put("economy_purchaseItem", new PurchaseItem());
		functionMap.put("economy_finishPurchase", new FinishPurchase());

		functionMap.put("economy_fetchPlayerDetailsWithBlock", new FetchPlayerDetails());
		functionMap.put("economy_restoreNonConsumablePurchases", new RestoreNonConsumablePurchases());

		// Virtual and logical Currencies & Goods
		functionMap.put("economy_virtualCurrencies", new GetVirtualCurrencies());
		functionMap.put("economy_virtualBalances", new GetVirtualBalances());
		functionMap.put("economy_virtualBalanceForCurrency", new GetVirtualBalanceForCurrency());
		functionMap.put("economy_currencyWithCode", new GetCurrencyWithCode());
		functionMap.put("economy_quantityInInventoryForGoodCode", new GetQuantityInInventoryForGoodCode());
		functionMap.put("economy_fullInventory", new GetFullInventory());
		functionMap.put("economy_shouldOfferForPurchase", new ShouldOfferForPuchase());

		// Player Messages 
		functionMap.put("economy_playerMessages", new GetPlayerMessages());
		functionMap.put("economy_playerMessagesWithAcknowledged", new GetPlayerMessagesWithAcknowledged());
		functionMap.put("economy_playerMessageWithCode", new GetPlayerMessageWithCode());        
		functionMap.put("economy_hasUnacknowledgedPlayerMessages", new HasUnacknowledgedPlayerMessages());

		// Buying / granting / spending virtual items
		functionMap.put("economy_purchaseVirtualItem", new PurchaseVirtualItem());
		functionMap.put("economy_rewardVirtualItem", new RewardVirtualItem());
		functionMap.put("economy_spendVirtualItem", new SpendVirtualItem());
		functionMap.put("economy_exchangeVirtualItem", new ExchangeVirtualItem());
		functionMap.put("economy_purchaseVirtualGift", new PurchaseVirtualGift());

		// Transactions
		functionMap.put("economy_beginTransactionForReason", new BeginTransactionForReason());
		functionMap.put("economy_hasSufficientAmount3", new HasSufficientAmount3());
		functionMap.put("economy_hasSufficientAmount2", new HasSufficientAmount2());        
		functionMap.put("economy_commitTransactionWithId", new CommitTransactionWithId());

		// Inventory and Currencies manipulation
		functionMap.put("economy_grantVirtualCurrency", new GrantVirtualCurrency());
		functionMap.put("economy_reduceVirtualCurrency", new ReduceVirtualCurrency());
		functionMap.put("economy_grantGood", new GrantGood());
		functionMap.put("economy_removeGood", new RemoveGood());    

		// This key sits outside the Transactions group but is an ordinary entry, since its
		// position in this method does not affect lookup.
		functionMap.put("economy_hasSufficientAmountForTransactionWithId", new HasSufficientAmountForTransactionWithId());

		// Incentives
		functionMap.put("economy_prepareIncentive", new PrepareIncentive());
		functionMap.put("economy_applyIncentive", new ApplyIncentive());
	}
}
