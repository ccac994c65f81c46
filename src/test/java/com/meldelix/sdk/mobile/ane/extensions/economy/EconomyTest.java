/*
 * Tests the economy extension's bridge calls: startup and restart from the local cache, a failed
 * startup, catalog lookups, balances, inventory, player messages and the sync timer. Each test
 * gets a new Economy helper on the Google Play store, and tearDown closes it. Some checks read the
 * request bodies the test game server received, using lastStartupSent, which picks the newest
 * startup call for this helper's zid.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.exception.AccountDataNotAvailableException;
import com.meldelix.sdk.economy.util.DateUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.Economy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class EconomyTest {
	private Economy mEconomy;

	@Before
	public void setUp() throws Exception {
		mEconomy = new Economy("GOOGLE_PLAY_STORE");
	}

	@After
	public void tearDown() throws Exception {
		mEconomy.close();
	}

	@Test
	public void startupLoadsThePlayerAndARestartFindsTheCache() throws Exception {
		try {
			// Goods before startup throw AccountDataNotAvailableException through the bridge
			// instead of returning an error answer.
			mEconomy.host.call("economy_goods");
			fail("goods before startup");
		} catch (AccountDataNotAvailableException expected) {
		}
		assertFalse(mEconomy.host.call("economy_hasStarted").getAsBool());
		mEconomy.host.call("economy_setDeveloperMode", true);
		// The client time set here must appear unchanged in the startup request body.
		mEconomy.host.call("economy_setClientTime", "2026-12-17T12:00:00.000Z");
		JSONObject started = mEconomy.startup();
		JSONObject sent = lastStartupSent();
		assertTrue(sent.getBoolean("developer_mode"));
		assertEquals("2026-12-17T12:00:00.000Z", sent.getString("client_time"));
		assertEquals(0, started.getInt("error"));
		assertEquals("welcome", started.getJSONObject("data").getJSONArray("unacknowledgedPlayerMessages").getJSONObject(0).getString("code"));
		assertTrue(mEconomy.host.call("economy_hasStarted").getAsBool());
		assertTrue(mEconomy.host.call("economy_offlineModeAvailable").getAsBool());
		assertEquals("DEVELOPMENT", mEconomy.host.call("economy_getTestEnvironment").getAsString());

		EconomyManager.getSharedManager().acknowledgePlayerMessage("welcome");
		// Gives the acknowledgement time to reach the server before the manager is closed.
		Thread.sleep(100);
		mEconomy.close();
		// Clears the fixed client time, so the next startup sends the current time. That time is
		// checked to be within 60 seconds.
		EconomyManager.getSharedManager().setClientTime(null);
		mEconomy.host.call("economy_initializeWithDelegate", "delegate", "FULL_ECONOMY", "1.0", 7, 1, "GOOGLE_PLAY_STORE", "key");
		// The two callback ids answer twice: once for the local cache check and once when startup
		// finishes.
		mEconomy.host.call("economy_startupWithSnid3", "24", "cache", "started");
		assertTrue(mEconomy.await("cache").getJSONObject("data").getBoolean("isLocalCacheAvailable"));
		mEconomy.await("started");
		long clientTime = DateUtils.dateFromISO8601(lastStartupSent().getString("client_time")).getTime();
		assertTrue(Math.abs(System.currentTimeMillis() - clientTime) < 60000);
		// The acknowledgement was kept, so after the restart no message is unacknowledged, but the
		// message is still listed when acknowledged ones are included.
		assertFalse(mEconomy.host.call("economy_hasUnacknowledgedPlayerMessages").getAsBool());
		assertEquals(1, ((JSONArray) mEconomy.json("economy_playerMessagesWithAcknowledged", true)).length());

		mEconomy.host.call("economy_clearAllData");
		// Clearing all data also clears the started state.
		assertFalse(mEconomy.host.call("economy_hasStarted").getAsBool());
		mEconomy.host.call("economy_startupWithSnid5", "", "4242", "gwf-token", "cache5", "started5");
		assertEquals(0, mEconomy.await("started5").getInt("error"));
		assertEquals(10, ((JSONObject) mEconomy.json("economy_virtualBalances")).getInt("gems"));
	}

	/** The body of this player's last startup call that reached the stand-in. */
	private JSONObject lastStartupSent() throws Exception {
		JSONObject sent = null;
		// Iterates over a copy, so entries added to the received list during the loop do not
		// affect it. A later match replaces an earlier one, and null is returned when nothing
		// matches.
		for (JSONObject call : new java.util.ArrayList<JSONObject>(testing.Servers.game().received)) {
			if (call.getString("a").equals("economy.startup") && mEconomy.zid.equals(call.optString("zid"))) {
				sent = call.getJSONObject("al");
			}
		}
		return sent;
	}

	@Test
	public void aFailedStartupSaysWhetherTheCacheIsThere() throws Exception {
		// No server answers at this address, so startup fails with ServerCommunicationError and
		// there is no cache.
		mEconomy.host.call("economy_setOverrideApiUrl", "http://127.0.0.1:1/economy/");
		JSONObject failed = mEconomy.startup();
		assertEquals(EconomyErrorCode.ServerCommunicationError.getErrorCode(), failed.getInt("error"));
		assertFalse(failed.getJSONObject("data").getBoolean("isLocalCacheAvailable"));
	}

	@Test
	public void theCatalogAnswersItsLookups() throws Exception {
		mEconomy.startup();
		mEconomy.host.call("economy_fetchCatalogWithBlock", "f1");
		assertEquals(0, mEconomy.await("f1").getInt("error"));
		mEconomy.host.call("economy_fetchCurrenciesAndGoodsWithBlock", "f2");
		assertEquals(0, mEconomy.await("f2").getInt("error"));
		assertEquals(3, ((JSONObject) mEconomy.json("economy_catalog")).getJSONArray("categories").length());
		assertEquals(3, ((JSONArray) mEconomy.json("economy_goods")).length());
		assertEquals("red", ((JSONObject) mEconomy.json("economy_goodWithCode", "hat")).getJSONObject("xData").getString("color"));
		// An unknown code gives null from the bridge and not a JSON answer.
		assertNull(mEconomy.host.call("economy_goodWithCode", "nothing"));
		assertEquals("sword", ((JSONArray) mEconomy.json("economy_goodsOfType", "weapon")).getJSONObject(0).getString("code"));
		assertEquals("sword_item", ((JSONObject) mEconomy.json("economy_itemWithSkuAndVariantCode", "sword_sku", null)).getString("code"));
		assertEquals("daily_sku", ((JSONObject) mEconomy.json("economy_itemWithCode", "daily_reward")).getString("processorSku"));
		assertEquals("potion_item", ((JSONObject) mEconomy.json("economy_itemWithSku", "potion_sku")).getString("code"));
		assertEquals(5, ((JSONObject) mEconomy.json("economy_categoryWithCode", "bundles")).getJSONArray("items").length());
		assertEquals("potion_item", ((JSONObject) mEconomy.json("economy_campaignWithCode", "winter")).getJSONArray("items").getString(0));
		assertNull(mEconomy.host.call("economy_campaignWithCode", "summer"));
	}

	@Test
	public void balancesInventoryAndMessagesAreTheServersAndTheSyncReports() throws Exception {
		mEconomy.startup();
		assertEquals(1000, ((JSONObject) mEconomy.json("economy_virtualBalances")).getInt("coins"));
		assertEquals(1000, mEconomy.host.call("economy_virtualBalanceForCurrency", "coins").getAsInt());
		assertEquals("Gems", ((JSONObject) mEconomy.json("economy_currencyWithCode", "gems")).getString("namePlural"));
		assertEquals(2, ((JSONArray) mEconomy.json("economy_virtualCurrencies")).length());
		assertEquals(0, mEconomy.host.call("economy_quantityInInventoryForGoodCode", "sword").getAsInt());
		assertEquals(0, ((JSONObject) mEconomy.json("economy_fullInventory")).length());
		assertEquals("Welcome!", ((JSONObject) mEconomy.json("economy_playerMessageWithCode", "welcome")).getString("title"));
		assertEquals(1, ((JSONArray) mEconomy.json("economy_playerMessages")).length());
		assertTrue(mEconomy.host.call("economy_hasUnacknowledgedPlayerMessages").getAsBool());
		mEconomy.host.call("economy_fetchPlayerDetailsWithBlock", "p1");
		assertEquals(0, mEconomy.await("p1").getInt("error"));
		// The timer's answer comes under the callback id "onSync", with the same name in its event
		// field.
		mEconomy.host.call("economy_startSyncTimerWithPlayerDataInterval", 200, 400, 10000);
		assertEquals("onSync", mEconomy.await("onSync").getJSONObject("data").getString("event"));
		// Stops the timer so it does not keep running after this test.
		mEconomy.host.call("economy_stopSyncTimer");
	}
}
