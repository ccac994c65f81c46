/*
 * Fills the native extension's function map with the install-tracker handlers, keyed by the names
 * ActionScript calls. The caller passes in its own map and this method only adds entries to it.
 * Each key gets one handler instance, so every call through that key goes to the same object.
 */
package com.meldelix.sdk.mobile.ane.extensions.installtracker;

import com.adobe.fre.FREFunction;
import com.meldelix.sdk.mobile.ane.extensions.NullFREFunction;

import java.util.Map;

public class InstallTrackerFunctions {
	/**
	 * Map.put replaces any earlier value for the same key, so a later registration under one of
	 * these names would override the handler set here.
	 */
	public static void addFunctions(Map<String, FREFunction> functionMap) {
		functionMap.put("installtracker_sendAppFirstLaunchRequest", new AppLaunchRequest());
	    functionMap.put("installtracker_setupWithGameID", new SetUpWithGameID());
	    functionMap.put("installtracker_setUserZID", new SetUserZID());
	    functionMap.put("installtracker_setServer", new SetServer());
	    functionMap.put("installtracker_setCreative", new SetCreative());
	    functionMap.put("installtracker_setSource", new SetSource());
	    functionMap.put("installtracker_setAffiliate", new SetAffiliate());
	    functionMap.put("installtracker_sendAdClickRequestForGameId", new AdClickRequestForGameId());
	    functionMap.put("installtracker_sendAdClickRequestForGameUrl", new AdClickRequestForGameUrl());
	    functionMap.put("installtracker_sendFTUECompletedRequest", new FTUECompletedRequest());
	    functionMap.put("installtracker_sendConfirmDownloadRequest", new ConfirmDownloadRequest());
	    
	    //Null Functions
	    functionMap.put("installtracker_createAdConfirm", new NullFREFunction());
	    functionMap.put("installtracker_initialize", new NullFREFunction());
	    functionMap.put("installtracker_setAppversion", new NullFREFunction());
	    
	}
}
