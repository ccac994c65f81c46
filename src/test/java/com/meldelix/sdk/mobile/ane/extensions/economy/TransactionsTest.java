/*
 * Robolectric tests of virtual-economy operations called through the extension host, each test
 * starting from a fresh Google Play Economy built in setUp and closed in tearDown. Some host calls
 * return their result at once, such as a transaction id, a boolean, a quantity, or null when a
 * check cannot be answered. Other results arrive as named events that the test awaits in order.
 * Balances are read with economy_virtualBalances, and economy_fetchPlayerDetailsWithBlock
 * resynchronises them with the test server. Two tests close and initialise again in mid-test to
 * check what carries over to another player or another startup, and otherDevice posts transactions
 * straight to the server as if from a second device.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.meldelix.core.usersession.AnonUserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.listener.TransactionHistoryListener;
import com.meldelix.sdk.economy.model.PlayerMessage;
import com.meldelix.sdk.economy.model.TransactionRecord;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import testing.Economy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TransactionsTest {
	private Economy mEconomy;

	@Before
	public void setUp() throws Exception {
		mEconomy = new Economy("GOOGLE_PLAY_STORE");
		mEconomy.startup();
	}

	@After
	public void tearDown() throws Exception {
		mEconomy.close();
	}

	/**
	 * Current local balances keyed by currency code, read fresh on each call.
	 */
	private JSONObject balances() throws Exception {
		return (JSONObject) mEconomy.json("economy_virtualBalances");
	}

	@Test
	public void virtualItemsChangeBalancesAndInventoryAndTheDelegateHearsEachAndAGiftReachesItsReceiver() throws Exception {
		// The purchase call returns its transaction id at once, and the later
		// onTransactionFinished event must carry that same id.
		String id = mEconomy.host.call("economy_purchaseVirtualItem", mEconomy.item("sword_item"), "coins", 2, "shop").getAsString();
		assertEquals(id, mEconomy.await("onTransactionFinished").getJSONObject("data").getJSONObject("transaction").getString("transactionIdentifier"));
		mEconomy.host.call("economy_rewardVirtualItem", mEconomy.item("daily_reward"), 1, "login");
		mEconomy.host.call("economy_purchaseVirtualItem", mEconomy.item("potion_item"), "coins", 1, "shop");
		mEconomy.host.call("economy_spendVirtualItem", mEconomy.item("potion_use"), 1, "battle");
		mEconomy.host.call("economy_exchangeVirtualItem", mEconomy.item("gem_exchange"), 2, "bank");
		// The gift call also returns a transaction id; it is kept so the receiver can look up the
		// gift message later.
		String gift = mEconomy.host.call("economy_purchaseVirtualGift", mEconomy.item("hat_gift"), "coins", 1, "friends", "24", "1001").getAsString();
		// Waits for the five transactions after the sword purchase (reward, potion, spend,
		// exchange, gift), in the order they were sent.
		for (int i = 0; i < 5; i++) {
			mEconomy.await("onTransactionFinished");
		}
		// Worked balance: 1000 start, minus 200 for two swords, plus 50 reward, minus 20 for the
		// potion, plus 1000 from the exchange, minus 50 for the gift, gives 1780.
		assertEquals(1000 - 200 + 50 - 20 + 1000 - 50, balances().getInt("coins"));
		// The exchange took gems down from the starting 10 to 8.
		assertEquals(8, balances().getInt("gems"));
		assertEquals(2, mEconomy.host.call("economy_quantityInInventoryForGoodCode", "sword").getAsInt());
		// The potion was bought and then spent, and the gifted hat goes to its receiver rather
		// than the sender, so both counts are 0.
		assertEquals(0, mEconomy.host.call("economy_quantityInInventoryForGoodCode", "potion").getAsInt());
		assertEquals(0, mEconomy.host.call("economy_quantityInInventoryForGoodCode", "hat").getAsInt());
		mEconomy.host.call("economy_fetchPlayerDetailsWithBlock", "p");
		mEconomy.await("p");
		// After the resync the server agrees with the local 1780.
		assertEquals(1780, balances().getInt("coins"));
		// The sword, now held twice, is no longer offered for purchase; the used-up potion still
		// is.
		assertFalse(mEconomy.host.call("economy_shouldOfferForPurchase", mEconomy.item("sword_item")).getAsBool());
		assertTrue(mEconomy.host.call("economy_shouldOfferForPurchase", mEconomy.item("potion_item")).getAsBool());

		// The receiver signs in on this device and starts up.
		UserSessionManager.getInstance(mEconomy.host.activity).addSession(SocialUtil.SNID.Anonymous,
				new AnonUserSession("z1001", "game-7", "receiver", "password", "token", "0"));
		// Closing and initialising again makes the next startup run as the session just added, the
		// receiving player.
		mEconomy.close();
		mEconomy.host.call("economy_initializeWithDelegate", "delegate", "FULL_ECONOMY", "1.0", 7, 1, "GOOGLE_PLAY_STORE", "key");
		mEconomy.startup();
		// The gift is looked up by the transaction id that the sender's call returned.
		JSONObject message = (JSONObject) mEconomy.json("economy_playerMessageWithCode", gift);
		// The JSON type is the enum ordinal plus one, so player message types are numbered from 1.
		assertEquals(PlayerMessage.PlayerMessageType.PLAYER_GIFT.ordinal() + 1, message.getInt("type"));
		assertEquals("hat", message.getJSONArray("goodAdjustments").getJSONObject(0).getString("code"));
	}

	@Test
	public void spendingMoreThanTheBalanceFailsAndAsksForAResync() throws Exception {
		// Checks a price in a named currency at a given quantity; false here, matching the
		// InsufficientFunds failure of the purchase below.
		assertFalse(mEconomy.host.call("economy_hasSufficientAmount3", mEconomy.item("sword_item"), "gems", 3).getAsBool());
		assertTrue(mEconomy.host.call("economy_hasSufficientAmount2", mEconomy.item("daily_reward"), 1).getAsBool());
		// potion_use needs a potion, and the new player holds none.
		assertFalse(mEconomy.host.call("economy_hasSufficientAmount2", mEconomy.item("potion_use"), 1).getAsBool());
		String sword = mEconomy.item("sword_item");
		mEconomy.host.call("economy_purchaseVirtualItem", sword, "gems", 3, "shop");
		JSONObject failed = mEconomy.await("onTransactionFailed");
		assertEquals(EconomyErrorCode.InsufficientFunds.getErrorCode(), failed.getInt("error"));
		// Right after the failed purchase, the check gives no answer (null) rather than a boolean.
		assertNull(mEconomy.host.call("economy_hasSufficientAmount2", sword, 1));
		mEconomy.host.call("economy_fetchPlayerDetailsWithBlock", "p");
		mEconomy.await("p");
		// Only after the resync are balances known again, and the failed purchase took no gems.
		assertEquals(10, balances().getInt("gems"));
	}

	@Test
	public void aTransactionCollectsAdjustmentsAndCommitsOnce() throws Exception {
		// The id names an open transaction; the adjustments below only accumulate until it is
		// committed.
		String id = mEconomy.host.call("economy_beginTransactionForReason", "quest", "cave").getAsString();
		mEconomy.host.call("economy_grantVirtualCurrency", id, "coins", 300);
		mEconomy.host.call("economy_reduceVirtualCurrency", id, "gems", 1);
		mEconomy.host.call("economy_grantGood", id, "hat", 2);
		mEconomy.host.call("economy_removeGood", id, "hat", 1);
		// True because every reduction in the transaction, here 1 gem, can be paid from the
		// current balances.
		assertTrue(mEconomy.host.call("economy_hasSufficientAmountForTransactionWithId", id).getAsBool());
		mEconomy.host.call("economy_commitTransactionWithId", id);
		mEconomy.await("onTransactionFinished");
		// The id is already committed, so a second commit and a later grant do nothing, and the
		// check below returns null for it.
		mEconomy.host.call("economy_commitTransactionWithId", id);
		mEconomy.host.call("economy_grantGood", id, "hat", 5);
		assertNull(mEconomy.host.call("economy_hasSufficientAmountForTransactionWithId", id));
		// 1000 + 300 coins, and hats 2 - 1 = 1; the grant of 5 after the commit was not applied.
		assertEquals(1300, balances().getInt("coins"));
		assertEquals(1, mEconomy.host.call("economy_quantityInInventoryForGoodCode", "hat").getAsInt());

		final List<TransactionRecord> history = new ArrayList<TransactionRecord>();
		// History is delivered through the listener, so it is polled for up to two seconds.
		EconomyManager.getSharedManager().getLocalTransactionHistory(new TransactionHistoryListener() {
			public void onSuccess(List<TransactionRecord> transactions) {
				history.addAll(transactions);
			}

			public void onError(EconomyErrorCode errorCode, String errorMessage) {
			}
		});
		for (int i = 0; i < 100 && history.isEmpty(); i++) {
			Thread.sleep(20);
		}
		assertEquals(id, history.get(0).getTransactionIdentifier());
		assertEquals(TransactionRecord.Status.PROCESSED, history.get(0).getStatus());
		// One record per adjustment call: grant, reduce, grant, remove.
		assertEquals(4, history.get(0).getAdjustmentRecords().size());

		mEconomy.host.call("economy_clearLocalTransactionHistory");
		history.clear();
		// An empty result cannot be told apart from no answer yet, so a separate flag marks that
		// the listener ran.
		final List<String> done = new ArrayList<String>();
		EconomyManager.getSharedManager().getLocalTransactionHistory(new TransactionHistoryListener() {
			public void onSuccess(List<TransactionRecord> transactions) {
				history.addAll(transactions);
				done.add("ok");
			}

			public void onError(EconomyErrorCode errorCode, String errorMessage) {
			}
		});
		for (int i = 0; i < 100 && done.isEmpty(); i++) {
			Thread.sleep(20);
		}
		assertTrue(history.isEmpty());
	}

	@Test
	public void theServerRefusesWhatThePlayerCanNoLongerPayAndALargeBalanceIsStored() throws Exception {
		// Another device of the player spends 900 coins and wins 2^32 gems.
		otherDevice("[{\"id\": \"other-1\", \"adjustments\": [{\"type\": \"REDUCE_CURRENCY\", \"code\": \"coins\", \"amount\": 900},"
				+ "{\"type\": \"GRANT_CURRENCY\", \"code\": \"gems\", \"amount\": 4294967296}]}]");
		// The local side still believes 1000 coins, so this 500 reduction is sent to the server.
		String id = mEconomy.host.call("economy_beginTransactionForReason", "quest", "cave").getAsString();
		mEconomy.host.call("economy_reduceVirtualCurrency", id, "coins", 500);
		mEconomy.host.call("economy_commitTransactionWithId", id);
		JSONObject failed = mEconomy.await("onTransactionFailed");
		// On the server, 1000 - 900 leaves 100, which cannot pay 500, so the commit is rejected.
		assertEquals(EconomyErrorCode.TransactionRejected.getErrorCode(), failed.getInt("error"));
		mEconomy.host.call("economy_fetchPlayerDetailsWithBlock", "p");
		mEconomy.await("p");
		// The resync brings the local balance down to the server's 100.
		assertEquals(100, balances().getInt("coins"));

		mEconomy.close();
		mEconomy.host.call("economy_initializeWithDelegate", "delegate", "FULL_ECONOMY", "1.0", 7, 1, "GOOGLE_PLAY_STORE", "key");
		// The API is pointed away from the test server for this startup, so the gems value checked
		// afterwards is what was stored from the earlier sync.
		mEconomy.host.call("economy_setOverrideApiUrl", "http://127.0.0.1:1/economy/");
		mEconomy.host.call("economy_startupWithSnid3", "24", "cache", "started");
		mEconomy.await("cache");
		// 10 + 4294967296 = 4294967306 is past the int range, so it is read as a long; a 32-bit
		// store would have cut it.
		assertEquals(4294967306L, balances().getLong("gems"));
	}

	@Test
	public void incentivesCreditThePlayerOnlyWhenPrepared() throws Exception {
		String gift = mEconomy.item("welcome_gift");
		mEconomy.host.call("economy_applyIncentive", gift, null, "early");
		// Applying before preparing fails with ApplyIncentiveError.
		assertEquals(EconomyErrorCode.ApplyIncentiveError.getErrorCode(), mEconomy.await("early").getInt("error"));
		mEconomy.host.call("economy_prepareIncentive", gift, "{\"source\": \"mail\"}", "prep");
		assertEquals(0, mEconomy.await("prep").getInt("error"));
		mEconomy.host.call("economy_applyIncentive", gift, null, "apply");
		assertEquals(0, mEconomy.await("apply").getInt("error"));
		// Once prepared, applying credits 200 coins: 1000 becomes 1200.
		assertEquals(1200, balances().getInt("coins"));
		mEconomy.host.call("economy_prepareIncentive", mEconomy.item("daily_reward"), null, "notOne");
		// daily_reward cannot be prepared as an incentive and fails with PrepareIncentiveError.
		assertEquals(EconomyErrorCode.PrepareIncentiveError.getErrorCode(), mEconomy.await("notOne").getInt("error"));
	}

	private void otherDevice(String transactions) throws Exception {
		// Posts to the test server's transactions endpoint as another device of the same player;
		// game id 7 matches the one passed to initialise.
		HttpURLConnection connection = (HttpURLConnection) new URL(mEconomy.url + "transactions").openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(("{\"game_id\": 7, \"zid\": \"" + mEconomy.zid + "\", \"transactions\": " + transactions + "}").getBytes("UTF-8"));
		}
		JSONObject answer = new JSONObject(new String(connection.getInputStream().readAllBytes(), "UTF-8"));
		// The first result must be ok, or the setup of the test has failed.
		assertEquals("ok", answer.getJSONArray("results").getJSONObject(0).getString("status"));
	}
}
