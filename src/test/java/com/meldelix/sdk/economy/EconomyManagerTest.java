/*
 * Checks the shared economy manager and its local storage under Robolectric. The first test writes
 * server balances, applies two account adjustments and records a processed purchase, then restarts
 * storage and expects all three to be read back. The second test checks how an SKU-only item
 * serializes. The third swaps listeners on the singleton, collects exceptions that escape onto
 * other threads, and checks that the sync timer sends nothing after onDestroy. MANAGER is one
 * process-wide instance, so each test leaves it closed in tearDown.
 */
package com.meldelix.sdk.economy;

import com.meldelix.sdk.economy.listener.GenericRequestListener;
import com.meldelix.sdk.economy.localstorage.InMemoryCache;
import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.Price;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.economy.stores.google.payments.BillingConstants;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import testing.Economy;
import testing.Servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EconomyManagerTest {
	/**
	 * Every test shares this singleton, so state one test leaves behind is visible to the next.
	 */
	private static final EconomyManager MANAGER = EconomyManager.getSharedManager();
	private Economy mEconomy;

	@After
	public void tearDown() throws Exception {
		// Closing after each test keeps one test's initialization and timers from leaking into the
		// next.
		MANAGER.close();
	}

	@Test
	public void storedAdjustmentsPurchasesAndServerBalancesSurviveAReload() throws Exception {
		mEconomy = new Economy("GOOGLE_PLAY_STORE");
		mEconomy.startup();
		LocalStorage storage = LocalStorage.getInstance();
		InMemoryCache cache = storage.getInMemoryCache();
		// Snapshots the currency codes the startup left in the cache so they can be written back
		// as server data.
		List<String> stored = new ArrayList<String>(cache.getBalances().keySet());
		JSONObject balances = new JSONObject().put("rubies", 3);
		// Skipping index 0 puts "rubies" in place of the first stored currency and keeps the
		// others. This needs at least one stored code, because subList(1, 0) throws.
		for (String code : stored.subList(1, stored.size())) {
			balances.put(code, cache.getBalance(code));
		}
		// Server balances and an empty inventory go in before the adjustments, so after the reload
		// rubies can come only from this data and tokens and lantern only from the adjustments.
		assertTrue(storage.setPlayerData(new JSONObject().put("balances", balances).put("inventory", new JSONObject())));

		storage.processAccountAdjustment(new AccountAdjustmentRecord(AccountAdjustmentRecord.Type.GRANT_GOOD, "lantern", 2));
		storage.processAccountAdjustment(new AccountAdjustmentRecord(AccountAdjustmentRecord.Type.GRANT_CURRENCY, "tokens", 5));
		storage.addTransactionRecord(new TransactionRecord("order-9", new Date(), TransactionRecord.Status.PROCESSED,
				new RealMoneyPurchase("com.example.gems10", "v2", 1, new Date(), "payload", "{}", "signature", "order-9",
						"notification-9", BillingConstants.PurchaseState.PURCHASED), "purchase", null, 0, 0, false, null));
		// The reload that must restore everything written above. Its callbacks are empty because
		// the assertions read the cache directly.
		storage.startup(new GenericRequestListener() {
			public void onSuccess() {
			}

			public void onError(EconomyErrorCode errorCode, String errorMessage) {
			}
		});
		assertEquals(3, cache.getBalance("rubies"));
		assertEquals(5, cache.getBalance("tokens"));
		assertEquals(Integer.valueOf(2), cache.getInventory().get("lantern"));
		String variant = null;
		// Scans every processed record for order-9 and checks that the variant code passed to the
		// purchase, "v2", is read back.
		for (TransactionRecord record : storage.getAllTransactionRecords(TransactionRecord.Status.PROCESSED)) {
			if (record.getTransactionIdentifier().equals("order-9")) {
				variant = record.getPurchase().getItemVariantCode();
			}
		}
		assertEquals("v2", variant);
	}

	@Test
	public void anItemBoughtBySkuSerializesAndHasNoAdjustments() throws Exception {
		Price price = new Price(0.99, "USD", true);
		Item item = new Item("com.example.gems10", price, price);
		assertEquals("com.example.gems10", item.toJsonObject().getString("processorSku"));
		// An item built from a price and an SKU alone carries no currency grants, so any currency
		// code gives 0.
		assertEquals(0, item.getAdjustmentAmount("gems"));
	}

	@Test
	public void theListenerProxyNeverThrowsOnItsThreadsAndDestroyStopsTheSyncTimer() throws Exception {
		final List<Throwable> thrown = Collections.synchronizedList(new ArrayList<Throwable>());
		// The previous default handler is restored in the finally block so other tests still get
		// it.
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				// Gathers anything thrown on threads the listeners run on. The assertion below
				// prints the list if it is not empty.
				thrown.add(e);
			}
		});
		try {
			MANAGER.close();
			// Initializes with a null listener, so this call goes through the primary listener
			// with no game listener behind it.
			MANAGER.initialize(RuntimeEnvironment.getApplication(), null, EconomyManager.FeatureMode.FULL_ECONOMY, "1.0", 7, 1,
					EconomyManager.InstallationSource.GOOGLE_PLAY_STORE, "key");
			MANAGER.getPrimaryListener().onPurchaseError("com.example.gems10", EconomyErrorCode.PurchaseRejected, "rejected");
			MANAGER.close();
			// This proxy listener answers true from handlePurchase and null from every other
			// method.
			MANAGER.initialize(RuntimeEnvironment.getApplication(), (EconomyListener) Proxy.newProxyInstance(
					EconomyListener.class.getClassLoader(), new Class<?>[] {EconomyListener.class}, new InvocationHandler() {
						public Object invoke(Object proxy, Method method, Object[] args) {
							return method.getName().equals("handlePurchase") ? Boolean.TRUE : null;
						}
					}), EconomyManager.FeatureMode.FULL_ECONOMY, "1.0", 7, 1, EconomyManager.InstallationSource.GOOGLE_PLAY_STORE, "key");
			MANAGER.getPrimaryListener().handlePurchase(new RealMoneyPurchase("com.example.gems10", null, "order-8", null, "signature", null));
			// Waits so that callbacks posted to other threads have run before the handler's list
			// is checked.
			Thread.sleep(300);
			assertEquals(String.valueOf(thrown), 0, thrown.size());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}

		mEconomy = new Economy("GOOGLE_PLAY_STORE");
		mEconomy.startup();
		// The timer starts only after a completed economy startup, so it has a player to sync.
		MANAGER.startSyncTimer(100, 1000, 0);
		Thread.sleep(300);
		MANAGER.onDestroy();
		// Lets any request already in flight when the manager was destroyed reach the server
		// before the baseline count is taken.
		Thread.sleep(600);
		int sent = Servers.game().received.size();
		Thread.sleep(500);
		// A running timer would have added requests during the last 500 ms, so an equal count
		// shows it stopped.
		assertEquals(sent, Servers.game().received.size());
	}
}
