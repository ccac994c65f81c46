/*
 * Robolectric tests that drive real-money purchases through the economy extension's host calls and
 * then wait for named delegate events, once with the Google Play store and once with the Amazon
 * store. Each test builds and starts its own Economy, and tearDown closes it. A purchase first
 * ends unpaid. The test then reports payment itself, either through the Google Play response
 * handler or through the Amazon observer. The purchase is finished through the host, and the gems
 * balance is polled until the credit shows.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.stores.google.payments.BillingConstants;
import com.meldelix.sdk.economy.stores.google.payments.ResponseHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import testing.Economy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {
	/**
	 * Price argument for economy_purchaseItemWithSku: a 0.99 USD real-money price, tagged with the
	 * model class it maps to.
	 */
	private static final String PRICE = "{\"class\": \"com.meldelix.sdk.economy.model.Price\", \"code\": \"USD\", \"price\": 0.99, \"isRealMoney\": true}";
	private Economy mEconomy;

	@After
	public void tearDown() throws Exception {
		// Every test assigns mEconomy before anything else, so there is always an instance to
		// close here.
		mEconomy.close();
	}

	@Test
	public void googlePlayPurchasesAreScreenedAndEndUnpaidAndARestoreBegins() throws Exception {
		mEconomy = new Economy("GOOGLE_PLAY_STORE");
		mEconomy.startup();
		mEconomy.host.call("economy_purchaseItemWithSku", "com.example.gems10", PRICE, null);
		// The unpaid purchase ends in onPurchaseCancel, and the event data echoes the SKU that was
		// asked for.
		assertEquals("com.example.gems10", mEconomy.await("onPurchaseCancel").getJSONObject("data").getString("itemSku"));
		mEconomy.host.call("economy_purchaseItem", mEconomy.item("blocked_pack"));
		// blocked_pack is screened out before it reaches the store, and the failure carries the
		// PurchaseRejected code.
		assertEquals(EconomyErrorCode.PurchaseRejected.getErrorCode(), mEconomy.await("onPurchaseError").getInt("error"));
		mEconomy.host.call("economy_restoreNonConsumablePurchases");
		mEconomy.await("onRestoreNonConsumablePurchasesInitiated");
		// Gems remain at the new player's 10: neither the screened purchases nor the start of a
		// restore credit anything.
		assertEquals(10, ((JSONObject) mEconomy.json("economy_virtualBalances")).getInt("gems"));
	}

	@Test
	public void aPaidPurchaseIsHandledFinishedAndCredited() throws Exception {
		mEconomy = new Economy("GOOGLE_PLAY_STORE");
		mEconomy.startup();
		mEconomy.host.call("economy_purchaseItem", mEconomy.item("gem_pack"));
		// The purchase first ends cancelled, as an unpaid one does; only the handler call below
		// turns it into a paid purchase.
		mEconomy.await("onPurchaseCancel");
		// Here the test, not the stand-in, has Google Play report the purchase paid.
		ResponseHandler.purchaseResponse(BillingConstants.PurchaseState.PURCHASED, new RealMoneyPurchase("com.example.gems10", null, 1,
				new Date(), "payload", "{\"orderId\": \"order-1\"}", "signature", "order-1", "notification-1",
				BillingConstants.PurchaseState.PURCHASED));
		// The handlePurchase event maps the store SKU com.example.gems10 back to the catalog item
		// code gem_pack.
		JSONObject purchase = mEconomy.await("handlePurchase").getJSONObject("data").getJSONObject("purchase");
		assertEquals("gem_pack", purchase.getString("itemCode"));
		// The purchase JSON from the event is passed back unchanged to finish it.
		mEconomy.host.call("economy_finishPurchase", purchase.toString());
		mEconomy.await("onPurchaseFinished");
		// Crediting is asynchronous, so the balance is polled: 10 starting gems plus the pack's 10
		// gives 20.
		assertEquals(20, gemsOnceCredited());
	}

	/** The gems balance once it has left the new player's 10, or after two seconds. */
	private int gemsOnceCredited() throws Exception {
		// At most 100 polls of 20 ms each, about two seconds; if the credit is still missing, the
		// method returns 10 and the caller's assertion fails.
		for (int i = 0; i < 100 && ((JSONObject) mEconomy.json("economy_virtualBalances")).getInt("gems") == 10; i++) {
			Thread.sleep(20);
		}
		return ((JSONObject) mEconomy.json("economy_virtualBalances")).getInt("gems");
	}

	@Test
	public void amazonPurchasesEndUnpaidAndRestoredReceiptsAreTransactionsOfTheirOwnAndCredited() throws Exception {
		mEconomy = new Economy("AMAZON_APP_STORE");
		mEconomy.startup();
		mEconomy.host.call("economy_purchaseItem", mEconomy.item("gem_pack"));
		// With the Amazon store, the purchase ends in onPurchaseError rather than
		// onPurchaseCancel.
		mEconomy.await("onPurchaseError");
		mEconomy.host.call("economy_restoreNonConsumablePurchases");
		mEconomy.await("onRestoreNonConsumablePurchasesInitiated");

		// Here the test has Amazon restore two earlier purchases.
		Field observer = PurchasingManager.class.getDeclaredField("sObserver");
		// The private static sObserver field of PurchasingManager is read by reflection, with
		// get(null) because it is static, so that the test can deliver a purchase-updates response
		// to it.
		observer.setAccessible(true);
		// A LinkedHashSet keeps insertion order, so the receipts arrive first and second: same
		// SKU, different tokens.
		Set<Receipt> receipts = new LinkedHashSet<Receipt>();
		receipts.add(new Receipt("com.example.gems10", "token-1"));
		receipts.add(new Receipt("com.example.gems10", "token-2"));
		((BasePurchasingObserver) observer.get(null)).onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(PurchasingManager.USER_ID,
				PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, receipts, Offset.BEGINNING, false));
		JSONObject first = mEconomy.await("handlePurchase").getJSONObject("data").getJSONObject("purchase");
		JSONObject second = mEconomy.await("handlePurchase").getJSONObject("data").getJSONObject("purchase");
		// Each restored receipt becomes its own transaction with its own identifier, even though
		// both have the same SKU.
		assertNotEquals(first.getString("transactionIdentifier"), second.getString("transactionIdentifier"));
		mEconomy.host.call("economy_finishPurchase", first.toString());
		mEconomy.await("onPurchaseFinished");
		// Only the first restored purchase is finished, so the balance is 10 + 10 = 20, not 30.
		assertEquals(20, gemsOnceCredited());
	}
}
