package com.meldelix.sdk.mobile.ane.extensions.track;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.api.Track;
import com.meldelix.core.util.SocialUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MeldelixTrack_setup(gameId, snid): keeps the game id and network that the other track calls log
 * under.
 */
public class Setup implements FREFunction {
	public static String gameId;
	public static SocialUtil.SNID snid;

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		gameId = args[0].getAsString();
		snid = SocialUtil.SNID.getSNID(args[1].getAsString());
		return null;
	}

	/** The tracker for the game and network set up. */
	static Track track(FREContext context) {
		return Track.getSharedInstance(context.getActivity().getApplicationContext(), gameId, snid);
	}

	/** Optional JSON arguments: null, absent or the text "null" give null. */
	static JSONObject json(FREObject[] args, int index) {
		String text = args.length > index && args[index] != null ? args[index].getAsString() : "null";
		try {
			return text.equals("null") ? null : new JSONObject(text);
		} catch (JSONException e) {
			throw new IllegalArgumentException("argument " + index + " is not a JSON object: " + text, e);
		}
	}
}
