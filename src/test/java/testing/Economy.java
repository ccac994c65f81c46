package testing;

import com.meldelix.core.anon.AnonymousAuth;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEExtension;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** A host with a signed-in anonymous player and the economy pointed at the game-server stand-in. */
public class Economy {
	public final Host host;
	public String zid;
	public final String url;

	public Economy(String installationSource) throws Exception {
		Fresh.social();
		url = Servers.game().url() + "economy/";
		host = new Host(new ZdkANEExtension());
		final String[] signedIn = new String[1];
		new AnonymousAuth(RuntimeEnvironment.getApplication(), "game-7").connect(new AnonymousAuth.AnonymousAuthListener() {
			public void onSuccess(String z) {
				signedIn[0] = z;
			}

			public void onError(int errorCode, String errorMessage) {
				signedIn[0] = "error " + errorMessage;
			}
		});
		for (int i = 0; i < 250 && signedIn[0] == null; i++) {
			Thread.sleep(20);
		}
		zid = signedIn[0];
		host.call("economy_setUseTestEnvironment", "DEVELOPMENT");
		host.call("economy_setOverrideApiUrl", url);
		host.call("economy_initializeWithDelegate", "delegate", "FULL_ECONOMY", "1.0", 7, 1, installationSource, "key");
	}

	/** Starts up and answers the result callback's level. */
	public JSONObject startup() throws Exception {
		host.call("economy_startupWithSnid3", "24", "cache", "started");
		return await("started");
	}

	/** Waits for the next event with that code (or delegate event name) and answers its level. */
	public JSONObject await(String codeOrEvent) throws Exception {
		for (int i = 0; i < 500; i++) {
			host.idle();
			for (int e = 0; e < host.events.size(); e++) {
				String[] event = host.events.get(e);
				JSONObject level = new JSONObject(event[1]);
				JSONObject data = level.optJSONObject("data");
				if (event[0].equals(codeOrEvent) || (data != null && codeOrEvent.equals(data.optString("event")))) {
					host.events.remove(e);
					return level;
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no " + codeOrEvent + " in " + host.codes());
	}

	/** The JSON a function returned. */
	public Object json(String name, Object... args) throws Exception {
		String text = host.call(name, args).getAsString();
		return text.startsWith("[") ? new JSONArray(text) : new JSONObject(text);
	}

	/** The item as economy_itemWithCode gives it out. */
	public String item(String code) throws Exception {
		return host.call("economy_itemWithCode", code).getAsString();
	}

	public void close() throws Exception {
		host.call("economy_close");
	}
}
