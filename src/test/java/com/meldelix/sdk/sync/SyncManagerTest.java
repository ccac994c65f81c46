/*
 * Drives the SyncManager singleton against the local game server and checks what reaches the
 * server, the local database and the response listener. Each listener callback is appended to
 * mHeard, and the answer and heard helpers poll that list and then wait for the sync to go idle
 * before the next step. The server's received list accumulates across tests, so each test uses a
 * fresh random zid and last() filters by it. The last boolean of create, update and fetch decides
 * whether pending work goes out now or stays queued.
 */
package com.meldelix.sdk.sync;

import com.meldelix.core.util.SocialUtil;
import com.meldelix.sdk.sync.dao.SyncBlob;
import com.meldelix.sdk.sync.dao.SyncData;
import com.meldelix.sdk.sync.net.model.Operation;
import com.meldelix.sdk.sync.net.model.OperationMeta;

import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import testing.Servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {
	/**
	 * A process-wide singleton, so its state carries from test to test; setUp re-points the URL
	 * and calls init again every time.
	 */
	private static final SyncManager SYNC = SyncManager.INSTANCE;
	/**
	 * Synchronized because the listener can add entries on sync threads while the test thread
	 * polls the list.
	 */
	private final List<Object> mHeard = Collections.synchronizedList(new ArrayList<Object>());
	private GameServer mServer;
	private String mZid;

	/**
	 * Data answers are stored as the list itself and errors as "type message" strings; answer()
	 * casts and heard() reads them back in that form.
	 */
	private final SyncResponseListener mListener = new SyncResponseListener() {
		public void onDataReceived(List<OperationMeta> objects) {
			mHeard.add(objects);
		}

		public void onError(Sync.ErrorType type, String message) {
			mHeard.add(type + " " + message);
		}
	};

	@Before
	public void setUp() throws Exception {
		mServer = Servers.game();
		// A random zid keeps this test's operations apart from earlier tests' operations in the
		// shared server log.
		mZid = "z" + UUID.randomUUID();
		SYNC.setServerUrl(mServer.url());
		init("user-1");
	}

	private void init(String userId) {
		SYNC.init(RuntimeEnvironment.getApplication(), "app", "game", mZid, "device", "phone",
				SocialUtil.SNID.Anonymous, userId, "token", mListener);
	}

	/**
	 * A non-trackable encoder is used in the queued-operations test, where its blob never appears
	 * in the request.
	 */
	private static DataEncoder data(final String text, final boolean trackable) {
		return new DataEncoder() {
			public byte[] encodeData() {
				return text.getBytes();
			}

			public boolean isTrackable() {
				return trackable;
			}
		};
	}

	@Test
	public void recordsSyncAndFetchesAnswerTheirData() throws Exception {
		// With the last flag true the create is sent at once; answer(1) waits for exactly one
		// callback.
		SYNC.create("profile", false, true, data("v1", true));
		OperationMeta created = answer(1).get(0);
		assertEquals("profile", created.getBlobType());
		assertEquals(0, created.getSyncError());
		SYNC.update("profile", true, data("v2", true));
		answer(2);
		SyncBlob blob = SYNC.getDbHelper().getBlob("game", mZid, "profile", false);
		assertTrue(blob.getLastSyncTime() > 0);
		for (SyncData row : blob.getData()) {
			assertTrue(row.getIsSynchronized());
		}

		// Rebase answers the whole history, here the create and the update, so two operations with
		// "update" second.
		SYNC.rebase("profile", true);
		List<Operation> all = answer(3).get(0).getOperations();
		assertEquals(2, all.size());
		assertEquals("update", all.get(1).getEventType());
		// Read from the blob loaded after the update synced; the fetch must send this value as
		// lastSyncTime.
		long lastSync = blob.getLastSyncTime();
		SYNC.fetch("profile", true);
		assertTrue(answer(4).get(0).getOperations().isEmpty());
		assertEquals(lastSync, last(mServer, "fetch").getLong("lastSyncTime"));

		// The server answers rebaseOther for another player, and fetchDeltas, with a 404 sync
		// error.
		SYNC.rebaseOther("someone-else", "profile", true);
		assertEquals(404, answer(5).get(0).getSyncError());
		SYNC.fetchDeltas("profile", "friends", true);
		assertEquals(404, answer(6).get(0).getSyncError());
		SYNC.rebaseDeltas("profile", "friends", true);
		answer(7);
		SYNC.delete("profile", true);
		answer(8);
		assertEquals("delete", last(mServer, "delete").getJSONArray("syncData").getJSONObject(0).getString("eventType"));
		// Gives the local delete time to land after the answer before the row is checked.
		Thread.sleep(100);
		assertNull(SYNC.getDbHelper().getBlob("game", mZid, "profile", false));
	}

	@Test
	public void queuedOperationsWaitForAFlushAndGoOutOnceWithThePendingRows() throws Exception {
		SYNC.create("a", false, false, data("x", true));
		SYNC.create("hidden", false, false, data("y", false));
		Thread.sleep(200);
		SYNC.fetch("a", false);
		Thread.sleep(200);
		int before = mServer.received.size();
		assertTrue(mHeard.isEmpty());
		// Worked count: the queued create of "a", the queued fetch and this fetch make 3 entries,
		// and the non-trackable "hidden" blob is left out.
		SYNC.fetch("a", true);
		answer(1);
		Thread.sleep(200);
		// All pending rows go out in a single request.
		assertEquals(before + 1, mServer.received.size());
		JSONArray sent = mServer.received.get(before).getJSONArray("al");
		assertEquals(3, sent.length());
		for (int i = 0; i < sent.length(); i++) {
			assertFalse(sent.getJSONObject(i).getString("blobType").equals("hidden"));
		}
	}

	@Test
	public void writesQueuedBeforeAnotherInitAreKept() throws Exception {
		final CountDownLatch initCalled = new CountDownLatch(1);
		SYNC.create("first", false, false, new DataEncoder() {
			public byte[] encodeData() {
				try {
					// Holds the first create inside encoding until init has run again, so the
					// second create is queued across the re-init.
					initCalled.await(2, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
				return "x".getBytes();
			}

			public boolean isTrackable() {
				return true;
			}
		});
		SYNC.create("second", false, false, data("y", true));
		init("user-1");
		initCalled.countDown();
		Thread.sleep(300);
		assertTrue(SYNC.getDbHelper().getBlob("game", mZid, "second", false) != null);
	}

	@Test
	public void theServersErrorReachesTheListener() throws Exception {
		// An empty user id makes the server answer with error code 0; the loop polls for up to
		// about 5 seconds.
		init("");
		SYNC.create("b", false, true, data("x", true));
		for (int i = 0; i < 250 && mHeard.isEmpty(); i++) {
			Thread.sleep(20);
		}
		assertTrue(String.valueOf(mHeard), mHeard.get(0).toString().startsWith("ServerError Code: 0"));
	}

	@Test
	public void flushesBeforeTheAnswerAreHeldAndWhatTheyHoldGoesWithTheNextFlush() throws Exception {
		final List<String> bodies = Collections.synchronizedList(new ArrayList<String>());
		final CountDownLatch answer = new CountDownLatch(1);
		// The handler holds every request until the latch opens and then answers 503, which keeps
		// the first flush in flight.
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		slow.createContext("/", exchange -> {
			bodies.add(URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"), "UTF-8"));
			try {
				answer.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
		});
		slow.setExecutor(Executors.newCachedThreadPool());
		slow.start();
		SYNC.setServerUrl("http://127.0.0.1:" + slow.getAddress().getPort() + "/");
		SYNC.create("c", false, true, data("x", true));
		for (int i = 0; i < 250 && bodies.isEmpty(); i++) {
			Thread.sleep(20);
		}
		SYNC.fetch("c", true);
		SYNC.update("c", true, data("y", true));
		SYNC.fetch("c", true);
		Thread.sleep(300);
		// The three calls made while the first request was open sent nothing.
		assertEquals(1, bodies.size());
		answer.countDown();
		assertTrue(String.valueOf(mHeard), heard(1).toString().startsWith("ServerError Code: 503"));
		SYNC.fetch("c", true);
		heard(2);
		slow.stop(0);
		assertEquals(2, bodies.size());
		String held = bodies.get(1);
		// The body holds the two held fetches plus the new one, so splitting on "fetch" gives 4
		// pieces; the held update rides along too.
		assertEquals(held, 4, held.split("fetch").length);
		assertTrue(held, held.contains("update"));
	}

	@SuppressWarnings("unchecked")
	private List<OperationMeta> answer(int n) throws InterruptedException {
		return (List<OperationMeta>) heard(n);
	}

	/** What the listener heard n-th, once the answer has reopened the sync. */
	private Object heard(int n) throws InterruptedException {
		// Waits up to 5 seconds for n entries, then asserts the count is exact, so an extra
		// callback also fails; afterwards it waits up to 1 second for the sync to finish.
		for (int i = 0; i < 250 && mHeard.size() < n; i++) {
			Thread.sleep(20);
		}
		assertEquals(String.valueOf(mHeard), n, mHeard.size());
		for (int i = 0; i < 50 && SYNC.isSyncInProgress(); i++) {
			Thread.sleep(20);
		}
		return mHeard.get(n - 1);
	}

	/** The last operation of that event type the server received from this test's player. */
	private JSONObject last(GameServer server, String eventType) throws Exception {
		JSONObject found = null;
		// Iterates a copy because the server can append while the test reads.
		for (JSONObject call : new ArrayList<JSONObject>(server.received)) {
			// Only sync calls are searched; a match needs this zid and the first syncData event
			// type, and the latest match wins, null if none.
			if (call.getString("a").equals("ZDKDB.sync")) {
				JSONArray metas = call.getJSONArray("al");
				for (int i = 0; i < metas.length(); i++) {
					JSONObject meta = metas.getJSONObject(i);
					if (meta.getString("zid").equals(mZid)
							&& meta.getJSONArray("syncData").getJSONObject(0).getString("eventType").equals(eventType)) {
						found = meta;
					}
				}
			}
		}
		return found;
	}
}
