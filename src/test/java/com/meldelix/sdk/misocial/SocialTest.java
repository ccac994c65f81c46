/*
 * Drives the social extension through its host bridge and checks sign-in, friends paging,
 * neighbors, requests, feed posts and logout. Each test starts from fresh server and social state.
 * Network id "1" signs in through StandInFacebook and "24" gives the other account. Bridge calls
 * are awaited by counting host events, and direct MiSocial calls are awaited through listener()
 * and heard(). Tests that show dialogs use pressSend to click their positive button.
 */
package com.meldelix.sdk.misocial;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.StandInFacebook;
import com.meldelix.core.usersession.FacebookUserSession;
import com.meldelix.core.usersession.UserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.Friend;
import com.meldelix.core.util.SocialUtil;
import com.meldelix.core.util.SocialUtil.SNID;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEExtension;
import com.meldelix.sdk.mobile.ane.extensions.misocial.ConnectToSN;
import com.meldelix.sdk.snwrappers.FacebookWrapper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import testing.Host;
import testing.Servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SocialTest {
	private Host mHost;
	/**
	 * Responses from direct MiSocial calls, in the order they arrive. It is synchronized because
	 * callbacks can come on other threads.
	 */
	private final List<Object> mHeard = Collections.synchronizedList(new ArrayList<Object>());

	@Before
	public void setUp() throws Exception {
		Servers.game();
		// Resets the social singletons, so a session or cache from an earlier test cannot satisfy
		// a later one.
		testing.Fresh.social();
		mHost = new Host(new ZdkANEExtension());
	}

	/** Connects through the handler and its activity; answers the callback's level. */
	private JSONObject connect(String snid) throws Exception {
		// The current event count is both the callback id suffix and the index of the answer to
		// wait for.
		int n = mHost.events.size();
		mHost.call("misocial_connectToSN", "c" + n, snid, "game-7");
		Intent started = shadowOf(mHost.activity).getNextStartedActivity();
		// Runs the sign-in activity by hand, because Robolectric only records started activities.
		// When no activity was started, the handler answered directly.
		if (started != null) {
			Robolectric.buildActivity(ConnectToSN.ConnectToSNActivity.class, started).setup();
		}
		mHost.await(n + 1);
		return mHost.level(n);
	}

	private JSONObject call(String name, Object... args) throws Exception {
		int n = mHost.events.size();
		Object[] all = new Object[args.length + 1];
		all[0] = "cb" + n;
		// Puts a fresh callback id in front of the caller's arguments. For example, with 3 events
		// so far, ("1", 0, 5) becomes ("cb3", "1", 0, 5).
		System.arraycopy(args, 0, all, 1, args.length);
		mHost.call(name, all);
		mHost.await(n + 1);
		// Makes sure event n is this call's answer and not a late answer to an earlier call.
		assertEquals("cb" + n, mHost.events.get(n)[0]);
		return mHost.level(n);
	}

	private <T> SocialUtil.SocialResponseListener<T> listener() {
		return new SocialUtil.SocialResponseListener<T>() {
			public void onRequestComplete(T response) {
				mHeard.add(response);
			}

			public void onError(int errorCode, String message) {
				// Errors are stored as strings so the tests can check their code with startsWith.
				mHeard.add("error " + errorCode + " " + message);
			}
		};
	}

	private Object heard(int n) throws InterruptedException {
		// Polls for up to 250 rounds of 20 ms, about five seconds, idling the main looper so
		// posted callbacks run. It then requires exactly n responses and returns the newest.
		for (int i = 0; i < 250 && mHeard.size() < n; i++) {
			mHost.idle();
			Thread.sleep(20);
		}
		assertEquals(String.valueOf(mHeard), n, mHeard.size());
		return mHeard.get(n - 1);
	}

	@Test
	public void connectingSignsInThroughFacebookOrAnonymously() throws Exception {
		// Seeds an existing Facebook session with an old token, so the connect must replace it,
		// giving a new zid and a different token.
		UserSessionManager.getInstance(mHost.activity).addSession(SNID.Facebook,
				new FacebookUserSession("z-old", "app", StandInFacebook.PLAYER_ID, "old-token", 0));
		String facebookZid = connect("1").getJSONObject("data").getString("zid");
		UserSession session = UserSessionManager.getInstance(mHost.activity).getSession(SNID.Facebook);
		assertTrue(facebookZid.equals(session.mZid) && !"old-token".equals(session.mToken));
		String anonymousZid = connect("24").getJSONObject("data").getString("zid");
		assertTrue(facebookZid.startsWith("z") && anonymousZid.startsWith("z") && !facebookZid.equals(anonymousZid));
		assertEquals(StandInFacebook.PLAYER_ID, MiSocial.getSessionMap(SNID.Facebook).get("user_id"));
	}

	@Test
	public void aCancelledSignInAnswersTheLoginFailedStatus() throws Exception {
		StandInFacebook.cancelSignIn = true;
		JSONObject answer = connect("1");
		assertEquals(SocialUtil.STATUS_LOGIN_FAILED, answer.getInt("error"));
	}

	@Test
	public void friendsComeAPageAtATime() throws Exception {
		connect("24");
		// Only the "24" account is connected here, so a friends request on "1" must give error
		// 411.
		assertEquals(411, call("misocial_getPaginatedFriendsOnSN", "1", 0, 5).getInt("error"));
		connect("1");
		JSONObject page = call("misocial_getPaginatedFriendsOnSN", "1", 5, 100).getJSONObject("data");
		// Offset 5 with a limit of 100 returns every friend after the first five, keyed as a JSON
		// object.
		assertEquals(page.toString(), StandInFacebook.FRIEND_COUNT - 5, page.length());
		assertTrue(page.toString(), page.toString().contains("\"snid\":\"100012\"") && !page.has("null"));
		MiSocial.getFriendsOnSN(SNID.Facebook, 5, 0, this.<ArrayList<Friend>>listener());
		MiSocial.getAppUsingFriendsOnSN(SNID.Facebook, 50, 0, this.<ArrayList<Friend>>listener());
		MiSocial.getNonAppUsingFriendsOnSN(SNID.Facebook, 50, 0, this.<ArrayList<Friend>>listener());
		// The three requests above finish in the order they were made, and the indexes below
		// depend on that order.
		heard(3);
		assertEquals(5, ((List<?>) mHeard.get(0)).size());
		for (Friend f : (ArrayList<Friend>) mHeard.get(1)) {
			// Every app-using friend returned has an even SNUID and a zid.
			assertTrue(Long.parseLong(f.mSNUID) % 2 == 0 && f.mZid != null);
		}
		assertEquals(StandInFacebook.FRIEND_COUNT / 2, ((List<?>) mHeard.get(2)).size());
		FacebookWrapper.getInstance(mHost.activity, "game-7").getAppFriends(true, this.<ArrayList<Friend>>listener());
		assertEquals("100002", ((ArrayList<Friend>) heard(4)).get(0).mSNUID);
	}

	@Test
	public void neighborsInviteAnswerAndLeave() throws Exception {
		try {
			MiSocial.getNeighbors(SNID.Facebook, this.<ArrayList<Friend>>listener());
			// Reached only if getNeighbors does not throw without an initialized social layer.
			fail("no initialize check");
		} catch (IllegalStateException expected) {
		}
		String anonymous = connect("24").getJSONObject("data").getString("zid");
		assertEquals(411, call("misocial_getNeighborsOnSN", "1", false).getInt("error"));
		String facebook = connect("1").getJSONObject("data").getString("zid");
		JSONArray toAnonymous = new JSONArray().put(anonymous);
		JSONArray toFacebook = new JSONArray().put(facebook);

		assertTrue(call("misocial_addNeighbors", "1", toAnonymous.toString()).getJSONObject("data").has(anonymous));
		// The second account denies the invite it got from the Facebook account. Afterwards that
		// zid must not appear anywhere in the shared cache.
		assertTrue(call("misocial_denyNeighbors", "24", toFacebook.toString()).getJSONObject("data").has(facebook));
		SharedPreferences cache = mHost.activity.getSharedPreferences("misocial_cache", 0);
		assertFalse(cache.getAll().toString(), cache.getAll().toString().contains(facebook));
		// Sends the invite again so it can be confirmed this time.
		call("misocial_addNeighbors", "1", toAnonymous.toString());
		assertTrue(call("misocial_getPendingNeighborInvitesOnSN", "24").getJSONObject("data").has(facebook));
		assertTrue(call("misocial_confirmNeighbors", "24", toFacebook.toString()).getJSONObject("data").has(facebook));
		// Confirming writes the neighbor list under a key made of "neighbors_" and the network id.
		assertTrue(cache.getString("neighbors_24", "").contains(facebook));
		assertTrue(call("misocial_getNeighborsOnSN", "24", false).getJSONObject("data").has(facebook));
		MiSocial.isNeighbor(SNID.Anonymous, facebook, this.<Boolean>listener());
		assertEquals(true, heard(1));
		call("misocial_addNeighbors", "1", "[\"z1001\"]");
		MiSocial.getSentNeighborInvites(SNID.Facebook, this.<ArrayList<Friend>>listener());
		// The only invite still unanswered from the Facebook account is the one to z1001.
		assertEquals("z1001", ((ArrayList<Friend>) heard(2)).get(0).mZid);
		assertTrue(call("misocial_deleteNeighbors", "24", toFacebook.toString()).getJSONObject("data").has(facebook));
		// Deleting the only neighbor leaves an empty neighbor object.
		assertEquals(0, call("misocial_getNeighborsOnSN", "24", false).getJSONObject("data").length());
	}

	@Test
	public void requestsAndFeedPostsGoThroughFacebooksDialogsAndSessionsComeAndGo() throws Exception {
		connect("1");
		assertEquals(0, call("misocial_getFriendsWithRecentlySentRequestOnSN", "1").getJSONObject("data").length());
		// Loads the friend list first, then clears mHeard so the request's answer lands at index
		// 0.
		MiSocial.getFriendsOnSN(SNID.Facebook, 50, 0, this.<ArrayList<Friend>>listener());
		heard(1);
		mHeard.clear();
		MiSocial.sendRequestToFriends(mHost.activity, SNID.Facebook, new JSONArray().put("z1001").put("z1002"),
				"Help me!", "Send a gift", null, this.<HashMap<String, ArrayList<Friend>>>listener());
		// Both requests and feed posts show a dialog that must be confirmed before the listener
		// hears anything.
		pressSend();
		HashMap<String, ArrayList<Friend>> sent = (HashMap<String, ArrayList<Friend>>) heard(1);
		assertEquals(2, sent.values().iterator().next().size());
		JSONObject recent = call("misocial_getFriendsWithRecentlySentRequestOnSN", "1").getJSONObject("data");
		// The recent-requests answer is keyed by zid and maps z1001 to SNUID 100002.
		assertEquals("100002", recent.getJSONObject("z1001").getString("snid"));
		assertTrue(MiSocial.lastInviteDateForFriend(SNID.Facebook, "100004") > 0);

		MiSocial.publishFeedOnSN(mHost.activity, SNID.Facebook, "z1001", "Level up", "caption", "I made it", null, null,
				this.<String>listener());
		pressSend();
		assertTrue(String.valueOf(heard(2)).startsWith(StandInFacebook.PLAYER_ID + "_"));
		// The dialog's context wraps the host activity, so it was built on the activity the call
		// passed in.
		assertEquals(mHost.activity, ((ContextWrapper) ShadowAlertDialog.getLatestDialog().getContext()).getBaseContext());
		Bundle badActions = new Bundle();
		// An "actions" value that is not a list makes the post fail with error 418 and shows no
		// dialog, so no pressSend is needed.
		badActions.putString("actions", "not a list");
		MiSocial.publishFeedOnSN(mHost.activity, SNID.Facebook, "z1001", "Level up", "caption", "I made it", null,
				badActions, this.<String>listener());
		assertTrue(String.valueOf(heard(3)).startsWith("error 418"));

		MiSocial.disconnectFromSN(SNID.Facebook, this.<Integer>listener());
		assertEquals(0, heard(4));
		// Clears the wrapper's static instance so getInstance builds a new one, and logout is then
		// tried on that new wrapper.
		testing.Fresh.drop("com.meldelix.sdk.snwrappers.FacebookWrapper", "sWrapper");
		FacebookWrapper.getInstance(mHost.activity, "game-7").logout(this.<Integer>listener());
		assertEquals(0, heard(5));
		// A query parameter with no value, as in "debug", maps to an empty string.
		assertEquals("", FacebookWrapper.getTrackingParams(Uri.parse("game://open?ref=bm&debug")).get("debug"));
		// After logout the Facebook network is no longer connected, so the friends call fails
		// again.
		assertEquals(411, call("misocial_getPaginatedFriendsOnSN", "1", 0, 5).getInt("error"));
	}

	private void pressSend() throws InterruptedException {
		// Waits up to 250 rounds of 20 ms for the newest dialog to be showing before clicking it.
		for (int i = 0; i < 250 && (ShadowAlertDialog.getLatestDialog() == null || !ShadowAlertDialog.getLatestDialog().isShowing()); i++) {
			mHost.idle();
			Thread.sleep(20);
		}
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		mHost.idle();
	}
}
