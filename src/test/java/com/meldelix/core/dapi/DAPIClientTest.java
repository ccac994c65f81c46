/*
 * Robolectric tests of DAPIClient against a local game server and throwaway HttpServers. They
 * cover batching of queued calls, media upload, error delivery, a queued request bound for another
 * URL, DAPIClient1's upload, and a stored session that cannot be read. Listener callbacks append
 * lines to mHeard from the client's threads, and await polls that list so assertions wait for the
 * callbacks.
 */
package com.meldelix.core.dapi;

import android.app.Application;

import com.meldelix.core.net.ConnectionManager;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.usersession.FacebookUserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.SocialUtil;
import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

import org.apache.http.Header;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import testing.Fresh;
import testing.Servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DAPIClientTest {
	private GameServer mServer;
	private Application mApp;
	/**
	 * Synchronized because callbacks add to it from other threads while the test thread reads it.
	 */
	private final List<String> mHeard = Collections.synchronizedList(new ArrayList<String>());
	private final ResponseListener<DAPIResponse> mListener = new ResponseListener<DAPIResponse>() {
		public void onSuccess(int statusCode, Header[] headers, DAPIResponse data) {
			// Records the first entry of the response's calls, so tests can search it for a value
			// they sent.
			mHeard.add("success " + data.getCalls().optJSONObject(0));
		}

		public void onError(int errorCode, String errorMessage, DAPIResponse data) {
			mHeard.add("error " + errorCode + " " + errorMessage);
		}
	};

	@Before
	public void setUp() throws Exception {
		mServer = Servers.game();
		// Cleared so the count of received requests starts at zero for this test.
		mServer.received.clear();
		mApp = RuntimeEnvironment.getApplication();
		// Registers a Facebook session so clients created for SNID.Facebook find a user session.
		UserSessionManager.getInstance(mApp).addSession(SocialUtil.SNID.Facebook,
				new FacebookUserSession("zid-7", "app", "fb-7", "token", 0));
	}

	private DAPIClient client(String url) {
		return new DAPIClient(mApp, url, SocialUtil.SNID.Facebook) {
		};
	}

	@Test
	public void queuedCallsGoAsOneBatchAndEachAnswerReachesTheListener() throws Exception {
		DAPIClient client = client(mServer.url());
		client.setNonImmediateResponseListener(mListener);
		client.queue("leaderboard.create", "[\"b1\",null]");
		client.queue("leaderboard.getConfig", "[\"missing\"]");
		// Queued calls send nothing until flush.
		assertTrue(mServer.received.isEmpty());
		client.flush();
		await(2);
		// Both queued calls reached the server, and their answers came back in queue order: the
		// created "b1" first, then the error for "missing".
		assertEquals(2, mServer.received.size());
		assertTrue(mHeard.get(0).contains("b1"));
		assertTrue(mHeard.get(1).contains("no leaderboard missing"));
	}

	@Test
	public void aCallWithMediaUploadsTheFile() throws Exception {
		File photo = File.createTempFile("photo", ".png");
		Files.write(photo.toPath(), new byte[1234]);
		client(mServer.url()).call("photo.upload", "[]", photo.getPath(), "image/png", mListener);
		await(1);
		assertEquals(1234, mServer.received.get(0).getInt("media"));
	}

	@Test
	public void errorsReachTheListenerOnce() throws Exception {
		client(mServer.url()).call("no.such", "[]", mListener);
		await(1);
		// A method the server rejects arrives through onError with code 0 and the server's
		// message.
		assertTrue(mHeard.get(0), mHeard.get(0).startsWith("error 0") && mHeard.get(0).contains("unknown method no.such"));

		HttpServer garbage = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		garbage.createContext("/", exchange -> {
			// Answers 200 with a body that is not JSON, so parsing the batch response fails.
			exchange.sendResponseHeaders(200, 8);
			exchange.getResponseBody().write("not json".getBytes());
			exchange.close();
		});
		garbage.start();
		DAPIClient batching = client("http://127.0.0.1:" + garbage.getAddress().getPort() + "/");
		batching.setNonImmediateResponseListener(mListener);
		batching.queue("a.b", "[]");
		batching.queue("c.d", "[]");
		batching.flush();
		await(2);
		garbage.stop(0);

		// Nothing listens on loopback port 1, so this call gets no response at all.
		client("http://127.0.0.1:1/").call("a.b", "[]", mListener);
		await(3);
		// The extra pause lets any duplicate callback arrive before the exact count of 3 is
		// checked. That count shows the failed two-call batch was reported once.
		Thread.sleep(300);
		assertEquals(3, mHeard.size());
		assertTrue(mHeard.get(1), mHeard.get(1).startsWith("error 0 org.json.JSONException"));
		// A request that reached no server reports ConnectionManager.NO_RESPONSE as its code.
		assertTrue(mHeard.get(2), mHeard.get(2).startsWith("error " + ConnectionManager.NO_RESPONSE));
	}

	@Test
	public void aBatchingQueueSendsEveryRequestAndACallKeepsItsListener() throws Exception {
		List<String> bodies = Collections.synchronizedList(new ArrayList<String>());
		HttpServer other = capture(bodies);
		// A second session under SNID.Meldelix gives the Meldelix client a user.
		UserSessionManager.getInstance(mApp).addSession(SocialUtil.SNID.Meldelix,
				new FacebookUserSession("zid-8", "app", "fb-8", "token", 0));
		DAPIClient client = new DAPIClient(mApp, mServer.url(), SocialUtil.SNID.Meldelix) {
		};
		client.setNonImmediateResponseListener(mListener);
		client.queue("leaderboard.create", "[\"m1\",null]");
		client.queue("leaderboard.create", "[\"m2\",null]");
		// A request aimed at the capture server joins the queue. flush must send it to its own URL
		// while the two queued calls still go to the game server.
		client.addRequestToQueue(new DAPIRequest1(url(other), "leaderboard.create", "[\"m3\",null]", "app",
				SocialUtil.SNID.Facebook, "secret"));
		client.flush();
		await(2);
		for (int i = 0; i < 100 && bodies.isEmpty(); i++) {
			Thread.sleep(20);
		}
		other.stop(0);
		assertEquals(2, mServer.received.size());
		assertTrue(bodies.get(0), bodies.get(0).contains("m3"));

		final List<String> own = Collections.synchronizedList(new ArrayList<String>());
		// A direct call made while a queue listener is set must answer its own listener, and
		// exactly once.
		client.call("leaderboard.getConfig", "[\"m1\"]", new ResponseListener<DAPIResponse>() {
			public void onSuccess(int statusCode, Header[] headers, DAPIResponse data) {
				own.add("success");
			}

			public void onError(int errorCode, String errorMessage, DAPIResponse data) {
				own.add("error " + errorMessage);
			}
		});
		for (int i = 0; i < 100 && own.isEmpty(); i++) {
			Thread.sleep(20);
		}
		assertEquals(Collections.singletonList("success"), own);
	}

	@Test
	public void theFirstClientsMediaCallUploadsTheFile() throws Exception {
		List<String> bodies = Collections.synchronizedList(new ArrayList<String>());
		HttpServer other = capture(bodies);
		File photo = File.createTempFile("photo", ".png");
		Files.write(photo.toPath(), "PNGDATA".getBytes());
		DAPIClient1 client = new DAPIClient1(mApp, url(other), SocialUtil.SNID.Facebook) {
		};
		// The listener is null; the test checks only what reaches the server.
		client.call("photo.upload", "[]", photo.getPath(), "image/png", null);
		client.flush();
		for (int i = 0; i < 100 && bodies.isEmpty(); i++) {
			Thread.sleep(20);
		}
		other.stop(0);
		// The captured body must contain both the file's name and its bytes.
		assertTrue(bodies.get(0), bodies.get(0).contains(photo.getName()) && bodies.get(0).contains("PNGDATA"));
	}

	private static HttpServer capture(final List<String> bodies) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// ISO-8859-1 maps each byte to one char, so a binary body can be searched as text
			// without decoding errors.
			bodies.add(new String(exchange.getRequestBody().readAllBytes(), "ISO-8859-1"));
			// Length 2 matches the two-byte "{}" body written next.
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("{}".getBytes());
			exchange.close();
		});
		server.start();
		return server;
	}

	private static String url(HttpServer server) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@Test
	public void aStoredSessionThatCannotBeReadIsNotRestored() throws Exception {
		// A stored record holding only a zid must not come back as a Facebook session once the
		// manager is created again.
		mApp.getSharedPreferences("sessions_pref", 0).edit().putString("1", "{\"zid\":\"zid-7\"}").commit();
		Fresh.drop("com.meldelix.core.usersession.UserSessionManager", "mUserSessionManager");
		assertFalse(UserSessionManager.getInstance(mApp).hasSession(SocialUtil.SNID.Facebook));
	}

	private void await(int n) throws InterruptedException {
		// Polls up to 500 times at 20 ms, about ten seconds, for n callbacks, then asserts and
		// prints what was heard if too few arrived.
		for (int i = 0; i < 500 && mHeard.size() < n; i++) {
			Thread.sleep(20);
		}
		assertTrue("heard " + mHeard, mHeard.size() >= n);
	}
}
