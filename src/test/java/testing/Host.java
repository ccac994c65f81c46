package testing;

import android.app.Activity;
import android.os.Looper;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREObject;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Plays the AIR runtime in tests: creates an extension's context and records its status events. */
public class Host {
	public final Activity activity;
	public final FREContext context;
	public final List<String[]> events = new ArrayList<String[]>();

	public Host(FREExtension extension) {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		FREContext.setHostActivity(activity);
		extension.initialize();
		context = extension.createContext("");
		context.setStatusEventListener(new FREContext.StatusEventListener() {
			public void onStatusEvent(String code, String level) {
				events.add(new String[] {code, level});
			}
		});
	}

	/** Calls a function by its ActionScript name with Java values (String, Integer, Boolean, null). */
	public FREObject call(String name, Object... args) throws Exception {
		FREObject[] objects = new FREObject[args.length];
		for (int i = 0; i < args.length; i++) {
			Object a = args[i];
			objects[i] = a == null ? null : a instanceof Integer ? FREObject.newObject((Integer) a)
					: a instanceof Boolean ? FREObject.newObject((Boolean) a) : FREObject.newObject((String) a);
		}
		FREObject result = context.getFunctions().get(name).call(context, objects);
		idle();
		return result;
	}

	/** Runs the main looper until n events have come, for at most ten seconds. */
	public void await(int n) throws InterruptedException {
		for (int i = 0; i < 500 && events.size() < n; i++) {
			idle();
			Thread.sleep(20);
		}
		if (events.size() < n) {
			throw new AssertionError("expected " + n + " events, got " + codes());
		}
	}

	/** The JSON level of event i. */
	public org.json.JSONObject level(int i) throws org.json.JSONException {
		return new org.json.JSONObject(events.get(i)[1]);
	}

	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The codes of the events dispatched so far. */
	public List<String> codes() {
		List<String> codes = new ArrayList<String>();
		for (String[] e : events) {
			codes.add(e[0]);
		}
		return codes;
	}
}
