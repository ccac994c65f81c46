/*
 * Runs one AIR extension inside Robolectric and prints a trace of it. main hands the initializer
 * class and the calls file to the Host test through system properties. Host.run creates the
 * extension and its context against a host activity, then reads the calls file one line at a time,
 * sending each line either to a user action or to an extension function. After every line,
 * waitForEvents pumps the main looper, launches the activities that were started, tears down the
 * finishing ones and reports new notifications. The status listener updates mLastEvent and
 * mEvents, which the wait reads; mLaunched and mLastPosted carry state from the wait to @click and
 * @tap.
 */
package example;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the AIR runtime for one extension under Robolectric: loads the initializer class, creates
 * the context, then makes the calls of a calls file (one JSON array a line: function name, then
 * arguments) and prints what each returned and each status event dispatched.
 * Lines whose name starts with '@' are what the device's user does: "@press" a dialog button
 * (positive, negative, neutral), "@network" off, "@alarm" (the next alarm's time comes), "@tap" (the
 * notification posted last), "@click" the first view of a class (e.g. "ImageView") in the top
 * activity. Activities the extension starts are launched. "@keep" a name keeps what the last call
 * returned; an argument "$name" stands for it.
 * Usage: HostExample <initializer class> <calls file>
 */
public class HostExample {
	public static void main(String[] args) {
		// JUnitCore creates Host by itself, so the two arguments can only reach run through system
		// properties.
		System.setProperty("host.initializer", args[0]);
		System.setProperty("host.calls", args[1]);
		Result result = JUnitCore.runClasses(Host.class);
		for (Failure failure : result.getFailures()) {
			System.out.println("host failed: " + failure.getTrace());
		}
		// The exit status is 0 only when the single test passed; any failure, including an
		// exception thrown out of run, gives 1.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Host {
		/**
		 * A line counts as settled after QUIET_MS pass with no status event. MAX_WAIT_MS caps
		 * every wait, however many events keep arriving.
		 */
		private static final long QUIET_MS = 400, MAX_WAIT_MS = 10000;
		/**
		 * Time of the latest status event. waitForEvents resets it to the wait's start, so every
		 * wait lasts at least QUIET_MS.
		 */
		private long mLastEvent;
		/**
		 * Count of status events so far. waitForEvents compares it with a snapshot to tell whether
		 * the current call has answered yet.
		 */
		private int mEvents;
		/**
		 * Compared by identity, so each posted Notification object is reported once, whatever its
		 * equals does.
		 */
		private final Set<Notification> mPosted = Collections.newSetFromMap(new IdentityHashMap<Notification, Boolean>());
		private Notification mLastPosted;
		private final List<ActivityController<?>> mLaunched = new ArrayList<ActivityController<?>>();

		@Test
		public void run() throws Exception {
			FREExtension extension = (FREExtension) Class.forName(System.getProperty("host.initializer"))
					.getDeclaredConstructor().newInstance();
			extension.initialize();
			// setup drives the activity through create, start and resume, so the extension sees a
			// resumed host.
			Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
			// The host activity is registered as the top running task, so code that asks
			// ActivityManager for the running tasks finds it.
			ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
			task.topActivity = new ComponentName(activity, Activity.class);
			shadowOf(activity.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
			FREContext.setHostActivity(activity);
			FREContext context = extension.createContext("");
			// Each status event is printed and moves the quiet timer and the event count that
			// waitForEvents polls.
			context.setStatusEventListener(new FREContext.StatusEventListener() {
				public void onStatusEvent(String code, String level) {
					System.out.println("  event " + code + " " + level);
					mLastEvent = System.currentTimeMillis();
					mEvents++;
				}
			});
			Map<String, FREFunction> functions = context.getFunctions();
			// Changed only by a call that returns normally; after a call that throws, @keep still
			// keeps the earlier value, or null.
			FREObject last = null;
			// A "$name" that was never kept becomes a null argument, since HashMap.get returns
			// null.
			Map<String, FREObject> kept = new java.util.HashMap<String, FREObject>();
			for (String line : Files.readAllLines(Paths.get(System.getProperty("host.calls")))) {
				// Blank lines and "#" lines are skipped before parsing, so they are neither echoed
				// nor followed by a wait.
				if (line.trim().isEmpty() || line.trim().startsWith("#")) {
					continue;
				}
				// A line that is not a JSON array throws JSONException out of run, which fails the
				// test so main exits with 1.
				JSONArray call = new JSONArray(line);
				String name = call.getString(0);
				System.out.println(line);
				if (name.equals("@keep")) {
					kept.put(call.getString(1), last);
				} else if (name.startsWith("@")) {
					// opt(1) is null when the action has no argument; @network, @alarm and @tap
					// never read it.
					user(activity, name, call.opt(1));
				} else if (functions.get(name) == null) {
					System.out.println("  no function " + name);
				} else {
					// One slot per element after the name, e.g. ["f", 1, "$x"] gives two
					// arguments.
					FREObject[] args = new FREObject[call.length() - 1];
					for (int i = 1; i < call.length(); i++) {
						Object arg = call.get(i);
						// A string starting with "$" is looked up in kept without its "$"; every
						// other value goes through toFREObject.
						args[i - 1] = arg instanceof String && ((String) arg).startsWith("$") ? kept.get(((String) arg).substring(1))
								: toFREObject(arg);
					}
					// Only a RuntimeException is caught; it is printed and the run goes on with
					// the next line.
					try {
						last = functions.get(name).call(context, args);
						System.out.println("  returned " + last);
					} catch (RuntimeException e) {
						System.out.println("  threw " + e);
					}
				}
				// The wait also follows user actions and @keep, so the events and activities they
				// cause are printed under their own line.
				waitForEvents(activity);
			}
			context.dispose();
			extension.dispose();
		}

		/**
		 * Each action drives the shadows the way a user or the system would; an unknown "@" name
		 * does nothing.
		 */
		@SuppressWarnings("unchecked")
		private void user(Activity activity, String action, Object arg) throws Exception {
			if (action.equals("@press")) {
				// Any argument other than "positive" or "negative" presses the neutral button.
				int button = arg.equals("positive") ? AlertDialog.BUTTON_POSITIVE
						: arg.equals("negative") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
				AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
				System.out.println("  pressed " + dialog.getButton(button).getText());
				dialog.getButton(button).performClick();
			} else if (action.equals("@network")) {
				ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
				// With no active network info, ConnectivityManager reports no connection; the
				// action always means off, whatever its argument.
				shadowOf(cm).setActiveNetworkInfo(null);
			} else if (action.equals("@click")) {
				// Needs at least one launched activity and a view whose simple class name matches,
				// since find returns null when nothing matches.
				View view = find(mLaunched.get(mLaunched.size() - 1).get().getWindow().getDecorView(), (String) arg);
				System.out.println("  clicked " + view.getClass().getSimpleName());
				view.performClick();
			} else if (action.equals("@alarm")) {
				// The alarm's PendingIntent is sent right away, without waiting until its
				// scheduled time.
				ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(activity.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
				if (alarm == null) {
					System.out.println("  no alarm is pending");
				} else {
					alarm.operation.send();
				}
			} else if (action.equals("@tap")) {
				// After the tap, the services it started are run one by one in this thread
				// (create, handleIntent, destroy) until none is left queued. Each one is assumed
				// to be an IntentService.
				mLastPosted.contentIntent.send();
				Application app = RuntimeEnvironment.getApplication();
				Intent service;
				while ((service = shadowOf(app).getNextStartedService()) != null) {
					Class<?> type = Class.forName(service.getComponent().getClassName());
					Robolectric.buildIntentService((Class<IntentService>) type, service).create().handleIntent().destroy();
				}
			}
		}

		/**
		 * Searches depth-first, with a view ahead of its children, and returns the first exact
		 * simple-name match. "ImageView" does not match a subclass with a different simple name.
		 */
		private static View find(View view, String className) {
			if (view.getClass().getSimpleName().equals(className)) {
				return view;
			}
			for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), className);
				if (found != null) {
					return found;
				}
			}
			return null;
		}

		/**
		 * JSON null becomes a null argument and an Integer stays an int. Any other number becomes
		 * a double: 2.5, or 3000000000, which org.json reads as a Long. Strings and nested arrays
		 * or objects are passed as their text.
		 */
		private static FREObject toFREObject(Object value) throws Exception {
			if (value == org.json.JSONObject.NULL) {
				return null;
			} else if (value instanceof Boolean) {
				return FREObject.newObject((Boolean) value);
			} else if (value instanceof Integer) {
				return FREObject.newObject((Integer) value);
			} else if (value instanceof Number) {
				return FREObject.newObject(((Number) value).doubleValue());
			}
			return FREObject.newObject(String.valueOf(value));
		}

		/** Prints an activity started by the extension and launches it when it is the app's. */
		@SuppressWarnings("unchecked")
		private void launch(Intent started) throws ClassNotFoundException {
			// null means no activity was started since the last check.
			if (started != null) {
				System.out.println("  started " + started.toUri(0));
				// An intent without a component, an implicit one, is only printed.
				if (started.getComponent() != null) {
					Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
					mLaunched.add(Robolectric.buildActivity(type, started).setup());
				}
			}
		}

		/**
		 * Runs the main looper until no event came for a while, or, while an activity launched
		 * for this call is open, until the call has answered; at most MAX_WAIT_MS.
		 */
		private void waitForEvents(Activity activity) throws Exception {
			// The loop runs while QUIET_MS have not passed since the last event, or while no event
			// has come and an activity launched during this wait is still open; MAX_WAIT_MS bounds
			// it either way. With no events and no activity it ends after about 400 ms. An event
			// at 300 ms moves the end to about 700 ms.
			long start = System.currentTimeMillis();
			mLastEvent = start;
			// Snapshots: events tells whether this call has answered, and launched limits opened
			// to the activities started during this wait.
			int events = mEvents, launched = mLaunched.size();
			Application app = RuntimeEnvironment.getApplication();
			while ((System.currentTimeMillis() - mLastEvent < QUIET_MS || mEvents == events && opened(launched))
					&& System.currentTimeMillis() - start < MAX_WAIT_MS) {
				// idle runs the tasks posted to the main looper, so callbacks the extension posts
				// run here.
				shadowOf(Looper.getMainLooper()).idle();
				// running is a copy, so launch can add to mLaunched while the starters are
				// scanned; the host and every launched activity may start others.
				List<Activity> running = new ArrayList<Activity>(Collections.singletonList(activity));
				for (ActivityController<?> controller : mLaunched) {
					running.add(controller.get());
				}
				for (Activity starter : running) {
					launch(shadowOf(starter).getNextStartedActivity());
				}
				// Activities started through the application context are checked as well.
				launch(shadowOf(app).getNextStartedActivity());
				for (ActivityController<?> controller : mLaunched) {
					// The isDestroyed check makes each finishing activity print and tear down only
					// once.
					if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
						System.out.println("  finished " + controller.get().getClass().getName());
						controller.pause().stop().destroy();
					}
				}
				for (Notification n : shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications()) {
					// add returns false for a notification already seen, so only new ones are
					// printed.
					if (mPosted.add(n)) {
						mLastPosted = n;
						System.out.println("  notification posted: " + n.extras.getString(Notification.EXTRA_TITLE)
								+ " / " + n.extras.getString(Notification.EXTRA_TEXT));
					}
				}
				// The short sleep lets background threads progress between polls of the time-based
				// condition.
				Thread.sleep(20);
			}
		}

		/** Whether an activity launched since the first `from` ones is still open. */
		private boolean opened(int from) {
			// e.g. with from 2 and three launched, only the third is checked.
			for (ActivityController<?> controller : mLaunched.subList(from, mLaunched.size())) {
				if (!controller.get().isDestroyed()) {
					return true;
				}
			}
			return false;
		}
	}
}
