/*
 * One Robolectric test that drives the leaderboard extension against the test game server. Each
 * host call carries a callback id, c1 to c7, and the test waits for the running count of events.
 * Two Facebook sessions are added in turn so that scores come from two players. All results are
 * checked at the end, by index, through host.level.
 */
package com.meldelix.sdk.mobile.ane.extensions.leaderboard;

import com.meldelix.core.usersession.FacebookUserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEExtension;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.Host;
import testing.Servers;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest {

	@Test
	public void boardsKeepEachPlayersScoreAndListTheTopInOrder() throws Exception {
		Servers.game();
		Host host = new Host(new ZdkANEExtension());
		host.call("leaderboard_setSnID", "1");
		host.call("leaderboard_create", "c1", "weekly", "{\"period\":\"week\"}");
		// Each await waits for the running event count, so the calls run strictly one after
		// another.
		host.await(1);
		signIn(host, "zid-a");
		host.call("leaderboard_setScore", "c2", "weekly", 10, null);
		host.await(2);
		signIn(host, "zid-b");
		// A string "null" is passed here where the first setScore passed a Java null.
		host.call("leaderboard_setScore", "c3", "weekly", 30, "null");
		host.await(3);
		host.call("leaderboard_getList", "c4", "weekly", null, null);
		host.await(4);
		host.call("leaderboard_getConfig", "c5", "weekly");
		host.await(5);
		host.call("leaderboard_delete", "c6", "weekly");
		host.await(6);
		host.call("leaderboard_getConfig", "c7", "weekly");
		host.await(7);

		// Event indices start at 0: 0 is create, 3 the list, 4 the first config, 5 delete, 6 the
		// config after delete.
		assertEquals("week", host.level(0).getJSONObject("data").getJSONObject("options").getString("period"));
		JSONArray top = host.level(3).getJSONObject("data").getJSONArray("responseArray");
		// The top list is in descending score order: zid-b with 30 comes before zid-a with 10.
		assertEquals("zid-b", top.getJSONObject(0).getString("zid"));
		assertEquals(10, top.getJSONObject(1).getInt("score"));
		assertEquals("weekly", host.level(4).getJSONObject("data").getString("name"));
		assertEquals(0, host.level(5).getInt("error"));
		// The seventh event's first element is its callback id, which ties the failure to the
		// config fetch made after the delete.
		assertEquals("c7", host.events.get(6)[0]);
		assertEquals(SocialUtil.STATUS_DAPI_CALL_FAILED, host.level(6).getInt("error"));
		assertEquals("no leaderboard weekly", host.level(6).getString("message"));
	}

	private static void signIn(Host host, String zid) {
		UserSessionManager.getInstance(host.activity).addSession(SocialUtil.SNID.Facebook,
				new FacebookUserSession(zid, "app", "fb-" + zid, "token-" + zid, 0));
	}
}
