/*
 * Builds a JSON object from the taxonomy fields and value in arguments 1 to 6, then logs it as a
 * count under the counter name in argument 0.
 */
package com.meldelix.sdk.mobile.ane.extensions.track;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MeldelixTrack_logCount(counter, kingdom, phylum, class, family, genus, value).
 */
public class Count implements FREFunction {
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		// Example: for ("logins", "a", "b", "c", "d", "e", 3) the tracker receives counter
		// "logins" and
		// {"kingdom":"a","phylum":"b","class":"c","family":"d","genus":"e","value":3}.
		JSONObject dict = new JSONObject();
		try {
			dict.put("kingdom", args[1].getAsString());
			dict.put("phylum", args[2].getAsString());
			dict.put("class", args[3].getAsString());
			dict.put("family", args[4].getAsString());
			dict.put("genus", args[5].getAsString());
			dict.put("value", args[6].getAsInt());
		} catch (JSONException e) {
			// A JSONException from put is rethrown as IllegalArgumentException, so logCount is
			// never reached.
			throw new IllegalArgumentException(e);
		}
		Setup.track(context).logCount(args[0].getAsString(), dict);
		return null;
	}
}
