package com.meldelix.sdk.mobile.ane.extensions;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.mobile.ane.extensions.burstly.ShowFullScreenAdView;
import com.meldelix.sdk.mobile.ane.extensions.burstly.StartWithApplicationIds;
import com.meldelix.sdk.mobile.ane.extensions.installtracker.InstallTrackerFunctions;
import com.meldelix.sdk.mobile.ane.extensions.leaderboard.LeaderBoardFunctions;
import com.meldelix.sdk.mobile.ane.extensions.localnotifications.LocalNotificationFunctions;
import com.meldelix.sdk.mobile.ane.extensions.localstorage.LocalStorageFunctions;
import com.meldelix.sdk.mobile.ane.extensions.misc.MiscFunctions;

import java.util.HashMap;
import java.util.Map;

/**
 * The extension's context: registers every function group under the names ActionScript calls.
 */
public class ZdkANEContext extends FREContext
{
	public static final String TAG = "ZdkANE";

	/** The live context, null when the extension is not running. */
	public static ZdkANEContext instance;

	/** Resource ids looked up by name. */
	public static Map<String, Integer> resources = new HashMap<String, Integer>();

	public ZdkANEContext()
	{
		instance = this;
		Context appContext = getActivity().getApplicationContext();
		Log.init(appContext, (appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
	}

	@Override
	public Map<String, FREFunction> getFunctions()
	{
		Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();
		MiscFunctions.addFunctions(functionMap);
		LocalStorageFunctions.addFunctions(functionMap);
		LocalNotificationFunctions.addFunctions(functionMap);
		LeaderBoardFunctions.addFunctions(functionMap);
		InstallTrackerFunctions.addFunctions(functionMap);
		functionMap.put("MeldelixTrack", new NativeFunctions());
		functionMap.put("burstly_startWithApplicationIds", new StartWithApplicationIds());
		functionMap.put("burstly_showFullScreenAdView", new ShowFullScreenAdView());
		return functionMap;
	}

	@Override
	public void dispose()
	{
		instance = null;
	}
}
