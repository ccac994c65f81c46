/*
 * Robolectric tests of the PushNotificationManager singleton against the shared test game server.
 * setUp adds a Facebook session with a new random zid and initialises the manager for it. Every
 * listener funnels successes and errors into mHeard, and await polls until that list reaches a
 * given size. C2DM registration and message delivery are simulated through C2DMDevice, and
 * C2DMService is run by hand on the intents the app starts.
 */
package com.meldelix.sdk.push;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.google.android.c2dm.C2DMDevice;
import com.meldelix.api.PushNotification;
import com.meldelix.api.PushNotificationPermissions;
import com.meldelix.core.usersession.FacebookUserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.SocialUtil.SNID;
import com.meldelix.sdk.push.c2dm.C2DMService;

import gameserver.GameServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import testing.Servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationManagerTest {
	/**
	 * The same instance serves all tests, so its state can carry over between them; the random zid
	 * keeps server-side records apart.
	 */
	private static final PushNotificationManager PUSH = PushNotificationManager.INSTANCE;
	/**
	 * Synchronized because listener callbacks may arrive on other threads.
	 */
	private final List<Object> mHeard = Collections.synchronizedList(new ArrayList<Object>());
	private Application mApp;
	private GameServer mServer;
	private String mZid;

	private <T> PushResponseListener<T> listener() {
		return new PushResponseListener<T>() {
			public void onSuccess(T response) {
				mHeard.add(response);
			}

			public void onError(String error) {
				// Errors are stored as strings, so they still count for await and show up in its
				// failure message.
				mHeard.add("error " + error);
			}
		};
	}

	@Before
	public void setUp() throws Exception {
		mServer = Servers.game();
		mApp = RuntimeEnvironment.getApplication();
		mZid = "z" + UUID.randomUUID();
		UserSessionManager.getInstance(mApp).addSession(SNID.Facebook, new FacebookUserSession(mZid, "game-9", "fb-9", "token", 0));
		PUSH.init(mApp, SNID.Facebook, "device-1");
	}

	@Test
	public void registrationGetsAnIdFromC2DMAndTheServerKeepsIt() throws Exception {
		PUSH.registerForPushNotifications("sender-1", true, this.<String>listener());
		Intent register = shadowOf(mApp).getNextStartedService();
		// Registering started a service with the registration intent; C2DMDevice answers it and
		// returns the id it issued.
		String id = C2DMDevice.register(mApp, register);
		// The id reaches the manager only after the main looper is idled and the service started
		// in reply has run.
		runC2DMService();
		assertEquals(id, mHeard.get(0));
		assertEquals(id, PUSH.getRegistrationId());

		PUSH.registerToken(false, this.<Boolean>listener());
		await(2);
		assertEquals(true, mHeard.get(1));
		// Records the server request count so that the repeated call can be shown to send nothing.
		int calls = mServer.received.size();
		PUSH.registerToken(false, this.<Boolean>listener());
		// A second registration of the same token answers true at once, with no new server
		// request.
		assertEquals(true, mHeard.get(2));
		assertEquals(calls, mServer.received.size());

		PUSH.registerForPushNotifications(null, true, this.<String>listener());
		// With a null sender, no registration service is started.
		assertNull(shadowOf(mApp).getNextStartedService());
	}

	@Test
	public void messagesWaitForAListenerAndSelectionsReachTheirs() throws Exception {
		// The message is delivered before any listener exists; the manager holds it and hands it
		// over as soon as a listener registers.
		C2DMDevice.deliver(mApp, "sender-1", "{\"android\": {\"alert\": \"Your turn\", \"badge\": 2}, \"game\": \"g1\"}");
		runC2DMService();
		final List<PushNotificationMessage> messages = new ArrayList<PushNotificationMessage>();
		PUSH.registerNotificationListener(new PushNotificationListener() {
			public void onMessage(PushNotificationMessage message) {
				messages.add(message);
			}
		});
		assertEquals("Your turn", messages.get(0).getMessage());
		assertEquals("g1", messages.get(0).getAppData().getString("game"));

		PUSH.registerSelectedListener(new PushSelectedListener() {
			public void onNotificationSelected(String applicationData) {
				mHeard.add(applicationData);
			}
		});
		Intent selected = PUSH.getNotificationSelectedIntent(mApp, "open-level-3");
		// The selected intent is handled by C2DMService, which passes its data to the selected
		// listener.
		Robolectric.buildIntentService(C2DMService.class, selected).create().handleIntent();
		assertEquals("open-level-3", mHeard.get(0));
		PUSH.getNotificationSelectedPendingIntent(mApp, PUSH.getNotificationSelectedIntent(mApp, "open-level-4"));
		// A second pending intent is built after another one, and its saved intent must still
		// carry its own data, open-level-5.
		PendingIntent second = PUSH.getNotificationSelectedPendingIntent(mApp, PUSH.getNotificationSelectedIntent(mApp, "open-level-5"));
		Robolectric.buildIntentService(C2DMService.class, shadowOf(second).getSavedIntent()).create().handleIntent();
		assertEquals("open-level-5", mHeard.get(1));
	}

	@Test
	public void permissionsAreSetAndReadBack() throws Exception {
		// Six calls are awaited one at a time, so mHeard index i holds the result of the (i+1)th
		// call.
		PUSH.setEventSubscription(7, true, this.<JSONObject>listener());
		await(1);
		PUSH.getGamePermission(7, this.<Boolean>listener());
		await(2);
		PUSH.getSubscribedMessageTypes(this.<PushNotificationPermissions>listener());
		await(3);
		PUSH.setAppLevelPermission(PushNotification.GroupType.GAME, false, this.<Boolean>listener());
		await(4);
		PUSH.registerToken("reg-x", true, this.<Boolean>listener());
		await(5);
		PUSH.removeFromContactList("reg-x", PushNotification.FilterType.DEVICE, this.<Boolean>listener());
		await(6);
		assertTrue(((JSONObject) mHeard.get(0)).getBoolean("permission"));
		assertEquals(true, mHeard.get(1));
		// Subscriptions are keyed by the session's game id game-9, then by message type 7 as set
		// above.
		assertEquals(Boolean.TRUE, ((PushNotificationPermissions) mHeard.get(2)).getSubscribedMessageTypesForGame("game-9").get(7));
		assertEquals(true, mHeard.get(3));
		assertEquals(true, mHeard.get(5));
	}

	@Test
	public void aNotificationReachesTheServerWithItsBody() throws Exception {
		PushNotificationMessage message = new PushNotificationMessage();
		message.setMessage("Come back!");
		message.setMessageType(3);
		PUSH.sendNotification(false, "zid-friend", SNID.Facebook, message, this.<String>listener());
		await(1);
		// The last push message the server recorded is the one just sent.
		JSONObject sent = mServer.pushMessages().get(mServer.pushMessages().size() - 1);
		assertEquals("zid-friend", sent.getString("to"));
		assertEquals("Come back!", sent.getJSONObject("body").getJSONObject("android").getString("message"));
		assertEquals(3, sent.getJSONObject("body").getInt("eventType"));

		int before = mServer.received.size();
		// With a null message and no listener, nothing reaches the server within 200 ms.
		PUSH.sendNotification(false, "zid-friend", SNID.Facebook, null, null);
		Thread.sleep(200);
		assertEquals(before, mServer.received.size());
	}

	private void runC2DMService() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(mApp).getNextStartedService();
		Robolectric.buildIntentService(C2DMService.class, started).create().handleIntent();
	}

	private void await(int n) throws InterruptedException {
		for (int i = 0; i < 250 && mHeard.size() < n; i++) {
			Thread.sleep(20);
		}
		// The failure message shows everything heard so far.
		assertEquals(String.valueOf(mHeard), n, mHeard.size());
	}
}
