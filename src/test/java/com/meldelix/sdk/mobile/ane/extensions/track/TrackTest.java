/*
 * Robolectric tests that drive the tracking and install-tracker extension calls and then check the
 * requests that reach the shared test game server. Because sending is asynchronous, each test
 * polls the server's record lists for up to five seconds and copies them before reading. Requests
 * are matched by action name or by game id, not by position in the whole list.
 */
package com.meldelix.sdk.mobile.ane.extensions.track;

import com.meldelix.sdk.mobile.ane.extensions.ZdkANEExtension;

import gameserver.GameServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import testing.Host;
import testing.Servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TrackTest {

	@Test
	public void eachLogCallReachesTheServerWithItsArgumentsAndSendKeysAreBuilt() throws Exception {
		GameServer server = Servers.game();
		Host host = new Host(new ZdkANEExtension());
		// Game id 5001 set here shows up again as the middle part of the send keys checked below.
		host.call("MeldelixTrack", "MeldelixTrack_setup", "5001", "24");
		// Each row is a method name followed by its arguments. There are 17 rows but 16 distinct
		// server actions, because both goods-purchase calls send track.logGoodsPurchase.
		Object[][] calls = {
				{"MeldelixTrack_logVisit"}, {"MeldelixTrack_logCount", "sessions", "game", "start", "menu", "f", "g", 3},
				{"MeldelixTrack_logInstall", "store"}, {"MeldelixTrack_logPerf", "load", 830},
				{"MeldelixTrack_logLanguage", "fr_FR"}, {"MeldelixTrack_logAssociate", "k", "v"},
				{"MeldelixTrack_logMilestone", "level_5", "{\"t\":1}"}, {"MeldelixTrack_logMessageSendKey", "key1", null},
				{"MeldelixTrack_logMessage", "gift", "[\"z1\"]", "null"}, {"MeldelixTrack_logMessageClick", "key1", null},
				{"MeldelixTrack_logPayment", 499, "USD", null}, {"MeldelixTrack_logEconomy", 50, "coins", null},
				{"MeldelixTrack_logNumFriends", 12}, {"MeldelixTrack_logDemographic", 31, "f"},
				{"MeldelixTrack_logGoodsPurchase", "shield"},
				{"MeldelixTrack_logGoodsPurchaseWithNameAndCustomTypes", "sword", "{\"rarity\":\"rare\"}"},
				{"MeldelixTrack_logGoodsUse", "potion", 2}};
		for (Object[] call : calls) {
			Object[] args = new Object[call.length];
			args[0] = call[0];
			System.arraycopy(call, 1, args, 1, call.length - 1);
			// The row goes in as the varargs after the extension name.
			host.call("MeldelixTrack", args);
		}
		Map<String, JSONObject> byMethod = new HashMap<String, JSONObject>();
		// 250 polls of 20 ms each, about five seconds. The map is keyed by action, so repeats
		// overwrite earlier ones, and polling stops once 16 distinct actions are seen.
		for (int i = 0; i < 250 && byMethod.size() < 16; i++) {
			Thread.sleep(20);
			// A copy is iterated because server threads may add to the list during the loop.
			for (JSONObject r : new ArrayList<JSONObject>(server.received)) {
				if (r.getString("a").startsWith("track.")) {
					byMethod.put(r.getString("a"), r);
				}
			}
		}
		// The failure message lists the actions that did arrive.
		assertEquals(byMethod.keySet().toString(), 16, byMethod.size());
		// al holds the call's arguments; its second element is a dict built from the count call's
		// strings and value.
		JSONObject dict = byMethod.get("track.logCount").getJSONArray("al").getJSONObject(1);
		assertEquals("start", dict.getString("phylum"));
		assertEquals(3, dict.getInt("value"));
		assertEquals("z1", byMethod.get("track.logMessage").getJSONArray("al").getJSONArray(1).getString(0));
		assertEquals(2, byMethod.get("track.logGoodsUse").getJSONArray("al").getInt(1));
		// The map kept the later goods purchase, the one with custom types, so its second argument
		// is the rarity dict.
		assertEquals("rare", byMethod.get("track.logGoodsPurchase").getJSONArray("al").getJSONObject(1).getString("rarity"));
		// The raw list still holds the earlier plain purchase, sent with null in place of custom
		// types.
		assertTrue(server.received.toString().contains("{\"a\":\"track.logGoodsPurchase\",\"al\":[\"shield\",null]"));

		String key = host.call("MeldelixTrack", "MeldelixTrack_buildSendKey", "gift").getAsString();
		String rebuilt = host.call("MeldelixTrack", "MeldelixTrack_rebuildSendKey", key).getAsString();
		assertTrue(key, key.startsWith("gift.5001."));
		// A rebuilt key keeps the type and game prefix but must differ from the key it came from.
		assertTrue(rebuilt.startsWith("gift.5001.") && !rebuilt.equals(key));
	}

	@Test
	public void installTrackerRequestsCarryTheGameAndTheValuesSet() throws Exception {
		GameServer server = Servers.game();
		Host host = new Host(new ZdkANEExtension());
		host.call("installtracker_setupWithGameID", "7001");
		host.call("installtracker_setServer", server.url());
		host.call("installtracker_setUserZID", "z77");
		host.call("installtracker_setCreative", "banner");
		host.call("installtracker_setSource", "ads");
		host.call("installtracker_setAffiliate", "partner");
		host.call("installtracker_sendAppFirstLaunchRequest");
		host.call("installtracker_sendAdClickRequestForGameId", "6002");
		host.call("installtracker_sendAdClickRequestForGameUrl", "http://games.example/6003");
		host.call("installtracker_sendFTUECompletedRequest", "fb-123", 1);
		host.call("installtracker_sendConfirmDownloadRequest");
		List<JSONObject> mine = new ArrayList<JSONObject>();
		// The list is rebuilt on each poll and filtered by game id 7001, since the shared server
		// may hold install requests from other tests.
		for (int i = 0; i < 250 && mine.size() < 5; i++) {
			Thread.sleep(20);
			mine.clear();
			for (JSONObject r : new ArrayList<JSONObject>(server.installs)) {
				if (r.optString("game_id").equals("7001")) {
					mine.add(r);
				}
			}
		}
		assertEquals(5, mine.size());
		// Every request carries the user, creative, source and affiliate values set before it was
		// sent.
		for (JSONObject r : mine) {
			assertEquals("z77", r.getString("zid"));
			assertEquals("banner", r.getString("creative"));
			assertEquals("ads", r.getString("source"));
			assertEquals("partner", r.getString("affiliate"));
		}
		// The checks expect the five requests in the order they were sent.
		assertEquals("app_launch", mine.get(0).getString("event"));
		assertEquals("6002", mine.get(1).getString("target_game_id"));
		assertEquals("http://games.example/6003", mine.get(2).getString("url"));
		assertEquals("fb-123", mine.get(3).getString("snuid"));
		assertEquals("1", mine.get(3).getString("snid"));
		assertEquals("confirm_download", mine.get(4).getString("event"));
	}
}
