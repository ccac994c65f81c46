/*
 * Tests the ANE extension's key-value store, native dialog, logger, local notifications and log
 * file through a Host bridge under Robolectric. Notifications are followed from the queue call to
 * the scheduled alarm, the posted notification and the tap. A tap goes through
 * LocalNotificationIntentService, which tap() runs by hand. It either calls the registered
 * callback or, when the app is gone, relaunches an activity that returns the userinfo once the
 * callback is registered. The log-file test resets a process-wide logger by reflection first.
 */
package com.meldelix.sdk.mobile.ane.extensions;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;

import com.meldelix.sdk.mobile.ane.extensions.localnotifications.LocalNotificationIntentService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import testing.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ZdkANEExtensionTest {
	/**
	 * "time" is in seconds and comes back from the alarm in milliseconds. notifId 3 is the id the
	 * notification is posted under.
	 */
	private static final String NOTIFICATION = "{\"time\": 1700000000, \"contentText\": \"Crops ready\", \"titleText\": \"Farm\","
			+ " \"tickerText\": \"Crops!\", \"notifId\": 3, \"userinfo\": {\"reward\": \"corn\"}}";

	@Test
	public void keyValueStorageKeepsValuesAcrossContexts() throws Exception {
		Host host = new Host(new ZdkANEExtension());
		host.call("localstorage_KeyValueStore_initialize");
		host.call("localstorage_KeyValueStore_setValue", "level", "7");
		host.call("localstorage_KeyValueStore_setValue", "gone", "x");
		host.call("localstorage_KeyValueStore_removeValue", "gone");
		// A second Host with its own extension must still read what the first one stored.
		Host again = new Host(new ZdkANEExtension());
		again.call("localstorage_KeyValueStore_initialize");
		assertEquals("7", again.call("localstorage_KeyValueStore_getValue", "level", "1").getAsString());
		// Removed and never-set keys both return the default passed as the last argument.
		assertEquals("1", again.call("localstorage_KeyValueStore_getValue", "gone", "1").getAsString());
		assertEquals("none", again.call("localstorage_KeyValueStore_getValue", "absent", "none").getAsString());
	}

	@Test
	public void dialogSendsThePressedButtonToTheCallback() throws Exception {
		Host host = new Host(new ZdkANEExtension());
		host.call("misc_showDialog", "cb", "Quit?", "Really?");
		press(host, AlertDialog.BUTTON_POSITIVE);
		host.call("misc_showDialog", "cb", "Quit?", "Really?");
		press(host, AlertDialog.BUTTON_NEGATIVE);
		assertEquals("cb", host.events.get(0)[0]);
		// The positive button reports "OK" and the negative one "CANCEL", each with error 0.
		assertEquals("OK", new JSONObject(host.events.get(0)[1]).getJSONObject("data").getString("key"));
		assertEquals(0, new JSONObject(host.events.get(1)[1]).getInt("error"));
		assertEquals("CANCEL", new JSONObject(host.events.get(1)[1]).getJSONObject("data").getString("key"));
	}

	@Test
	public void loggerWritesAtThePriorityAndUnknownOnesAtDebug() throws Exception {
		Host host = new Host(new ZdkANEExtension());
		host.call("misc_nativeLogger", Log.WARN, "Game", "careful");
		// 42 is not a Log priority, so the message is written at DEBUG.
		host.call("misc_nativeLogger", 42, "Game", "odd");
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Game");
		assertEquals(Log.WARN, logs.get(0).type);
		assertEquals(Log.DEBUG, logs.get(1).type);
	}

	@Test
	public void queuedNotificationIsPostedAtItsTimeAndItsTapReachesTheCallback() throws Exception {
		Host host = new Host(new ZdkANEExtension());
		// Makes this package's task the running one, so the tap is handled as an app in the
		// foreground and reaches the callback directly.
		foreground(host.activity);
		host.call("localnotifications_registerLocalNotificationCallback", "cb_notify");
		host.call("localnotifications_queueLocalNotification", NOTIFICATION);
		ShadowAlarmManager alarms = shadowOf(host.activity.getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// 1700000000 seconds times 1000 gives the trigger time in milliseconds.
		assertEquals(1700000000000L, alarm.getTriggerAtMs());
		// Fires the alarm's PendingIntent by hand, because Robolectric does not fire alarms.
		alarm.operation.send();
		host.idle();

		Notification posted = shadowOf(host.activity.getSystemService(NotificationManager.class)).getNotification(3);
		assertEquals("Farm", posted.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Crops ready", posted.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Crops!", posted.tickerText);
		assertEquals(com.meldelix.mobile.zdk.ane.R.drawable.sgs_x_promo_dog, posted.getSmallIcon().getResId());
		// Firing the alarm took it off the schedule and nothing else is queued.
		assertNull(alarms.peekNextScheduledAlarm());

		tap(host, posted);
		assertEquals("cb_notify", host.events.get(0)[0]);
		assertEquals("{\"reward\":\"corn\"}", new JSONObject(host.events.get(0)[1]).getJSONObject("data").toString());
	}

	@Test
	public void cancelRemovesWhatIsPending() throws Exception {
		Host host = new Host(new ZdkANEExtension());
		host.call("localnotifications_queueLocalNotification", NOTIFICATION);
		host.call("localnotifications_cancelScheduledNotifications");
		ShadowAlarmManager alarms = shadowOf(host.activity.getSystemService(AlarmManager.class));
		assertNull(alarms.peekNextScheduledAlarm());
		// The receiver gets an intent with no extras after the cancel, and it must not post
		// anything.
		new com.meldelix.sdk.notifications.SystemNotificationChannel().onReceive(host.activity, new Intent());
		assertTrue(shadowOf(host.activity.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
	}

	@Test
	public void tapAfterTheAppEndedRelaunchesItsActivityAndHandsItTheUserinfo() throws Exception {
		Host host = new Host(new ZdkANEExtension());
		host.call("localnotifications_queueLocalNotification", NOTIFICATION);
		shadowOf(host.activity.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
		host.idle();
		Notification posted = shadowOf(host.activity.getSystemService(NotificationManager.class)).getNotification(3);
		// Disposing the context and clearing the stored class name and the task list makes the app
		// look ended.
		host.context.dispose();
		LocalNotificationIntentService.mainActivityClassName = null;
		shadowOf(host.activity.getSystemService(ActivityManager.class)).setTasks(Collections.<ActivityManager.RunningTaskInfo>emptyList());

		tap(host, posted);
		Intent relaunch = shadowOf(host.activity.getApplication()).getNextStartedActivity();
		// With no class name stored, the relaunch goes to the plain Activity class.
		assertEquals(Activity.class.getName(), relaunch.getComponent().getClassName());
		// No callback can run while the context is gone, so the userinfo must travel in the
		// relaunch intent.
		assertTrue(host.events.isEmpty());
		Host relaunched = new Host(new ZdkANEExtension());
		relaunched.activity.setIntent(relaunch);
		relaunched.call("localnotifications_registerLocalNotificationCallback", "cb_notify");
		// Registering the callback on the relaunched activity immediately returns the userinfo
		// from its intent.
		assertEquals("{\"reward\":\"corn\"}", relaunched.level(0).getJSONObject("data").toString());
	}

	@Test
	public void sdkLogLinesLandInTheLogFileOnceTheContextExists() throws Exception {
		// The log writer lives as long as the process; a test's sandbox does not: start it afresh.
		Class<?> logging = Class.forName("com.meldelix.core.util.Log$Logging");
		for (String field : new String[] {"mConsoleFile", "mBackgroundThread", "mBackgroundHandler"}) {
			java.lang.reflect.Field f = logging.getDeclaredField(field);
			f.setAccessible(true);
			// Each field is cleared on the first enum constant, so the logger must open its file
			// and thread again for this test.
			f.set(logging.getEnumConstants()[0], null);
		}
		Host host = new Host(new ZdkANEExtension());
		com.meldelix.core.util.Log.i("Test", "written to the file");
		File file = new File(host.activity.getCacheDir(), "zlog.log");
		// Waits up to about two seconds for the background thread to create the file, and then 50
		// ms more for the line to be written.
		for (int i = 0; i < 100 && !file.exists(); i++) {
			Thread.sleep(20);
		}
		Thread.sleep(50);
		assertTrue(new String(Files.readAllBytes(file.toPath())).contains("written to the file"));
	}

	private static void foreground(Activity activity) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		// Any top activity in this package will do, since only the package name is set.
		task.topActivity = new ComponentName(activity.getPackageName(), "Top");
		shadowOf(activity.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
	}

	private static void tap(Host host, Notification notification) throws Exception {
		notification.contentIntent.send();
		// The content intent only records a service start, so the service is built and run by hand
		// on that intent.
		Intent service = shadowOf(host.activity.getApplication()).getNextStartedService();
		Robolectric.buildIntentService(LocalNotificationIntentService.class, service).create().handleIntent();
		host.idle();
	}

	private static void press(Host host, int button) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		host.idle();
	}
}
