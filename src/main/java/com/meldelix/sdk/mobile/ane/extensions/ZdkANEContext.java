/*
 * The native extension's context: creating it publishes it as the static instance and starts the
 * core Log, in debug mode when the app is built debuggable, and disposing it clears the instance.
 * getFunctions builds a fresh map from the names ActionScript calls to function objects: the
 * grouped helpers add their own entries first, then single functions are added by name.
 */
package com.meldelix.sdk.mobile.ane.extensions;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.mobile.ane.extensions.burstly.ShowFullScreenAdView;
import com.meldelix.sdk.mobile.ane.extensions.burstly.StartWithApplicationIds;
import com.meldelix.sdk.mobile.ane.extensions.economy.EconomyFunctions;
import com.meldelix.sdk.mobile.ane.extensions.installtracker.InstallTrackerFunctions;
import com.meldelix.sdk.mobile.ane.extensions.leaderboard.LeaderBoardFunctions;
import com.meldelix.sdk.mobile.ane.extensions.localnotifications.LocalNotificationFunctions;
import com.meldelix.sdk.mobile.ane.extensions.localstorage.LocalStorageFunctions;
import com.meldelix.sdk.mobile.ane.extensions.misc.MiscFunctions;
import com.meldelix.sdk.mobile.ane.extensions.misocial.AddNeighbors;
import com.meldelix.sdk.mobile.ane.extensions.misocial.ConfirmNeighbors;
import com.meldelix.sdk.mobile.ane.extensions.misocial.ConnectToSN;
import com.meldelix.sdk.mobile.ane.extensions.misocial.DeleteNeighbors;
import com.meldelix.sdk.mobile.ane.extensions.misocial.DenyNeighbors;
import com.meldelix.sdk.mobile.ane.extensions.misocial.GetFriendsWithRecentlySentRequestOnSN;
import com.meldelix.sdk.mobile.ane.extensions.misocial.GetNeighborsOnSN;
import com.meldelix.sdk.mobile.ane.extensions.misocial.GetPaginatedFriendsOnSN;
import com.meldelix.sdk.mobile.ane.extensions.misocial.GetPendingNeighborInvitesOnSN;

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
		// Other code reaches the running context through this static field until dispose clears
		// it.
		instance = this;
		Context appContext = getActivity().getApplicationContext();
		// Debug logging follows the app's FLAG_DEBUGGABLE bit: on for a debuggable build, off for
		// a release build.
		Log.init(appContext, (appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
	}

	@Override
	public Map<String, FREFunction> getFunctions()
	{
		// A HashMap keeps the last put for a name, so a later put replaces a same-named entry that
		// a group added.
		Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();
		MiscFunctions.addFunctions(functionMap);
		LocalStorageFunctions.addFunctions(functionMap);
		LocalNotificationFunctions.addFunctions(functionMap);
		LeaderBoardFunctions.addFunctions(functionMap);
		InstallTrackerFunctions.addFunctions(functionMap);
		EconomyFunctions.addFunctions(functionMap);
		// Each name gets a new function instance every time the map is built.
		functionMap.put("MeldelixTrack", new NativeFunctions());
		functionMap.put("misocial_connectToSN", new ConnectToSN());
		functionMap.put("misocial_getPaginatedFriendsOnSN", new GetPaginatedFriendsOnSN());
		functionMap.put("misocial_getFriendsWithRecentlySentRequestOnSN", new GetFriendsWithRecentlySentRequestOnSN());
		functionMap.put("misocial_getNeighborsOnSN", new GetNeighborsOnSN());
		functionMap.put("misocial_addNeighbors", new AddNeighbors());
		functionMap.put("misocial_confirmNeighbors", new ConfirmNeighbors());
		functionMap.put("misocial_denyNeighbors", new DenyNeighbors());
		functionMap.put("misocial_deleteNeighbors", new DeleteNeighbors());
		functionMap.put("misocial_getPendingNeighborInvitesOnSN", new GetPendingNeighborInvitesOnSN());
		functionMap.put("burstly_startWithApplicationIds", new StartWithApplicationIds());
		functionMap.put("burstly_showFullScreenAdView", new ShowFullScreenAdView());
		return functionMap;
	}

	@Override
	public void dispose()
	{
		// Only the static reference is cleared; resources is left as it is.
		instance = null;
	}
}
