/*
 * Registers the native handlers for the local-notification functions under the names the runtime
 * calls them by; two of the five names map to NullFREFunction instead of a dedicated handler.
 */
package com.meldelix.sdk.mobile.ane.extensions.localnotifications;

import com.adobe.fre.FREFunction;
import com.meldelix.sdk.mobile.ane.extensions.NullFREFunction;

import java.util.Map;

public class LocalNotificationFunctions
{
	/**
	 * Uses Map.put, so a name already in functionMap is replaced by the handler set here.
	 */
	public static void addFunctions(Map<String, FREFunction> functionMap)
	{
		functionMap.put("localnotifications_initialize", new NullFREFunction());
		functionMap.put("localnotifications_queueLocalNotification", new SendLocalNotification());
		functionMap.put("localnotifications_cancelScheduledNotifications", new CancelLocalNotification());
		functionMap.put("localnotifications_setApplicationBadgeNumberToZero", new NullFREFunction());
		functionMap.put("localnotifications_registerLocalNotificationCallback", new RegisterLocalNotificationCallback());
	}
}
