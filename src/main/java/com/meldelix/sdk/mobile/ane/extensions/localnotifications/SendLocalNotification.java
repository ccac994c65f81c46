/*
 * Turns a JSON notification description from the runtime into a call to
 * NotificationCenter.postNotification on the system channel. The fields time, contentText,
 * titleText, tickerText, notifId and userinfo are read with the throwing getters, so a missing or
 * mistyped field aborts the post and is only logged.
 */
package com.meldelix.sdk.mobile.ane.extensions.localnotifications;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;
import com.meldelix.sdk.notifications.NotificationCenter;

import org.json.JSONObject;

public class SendLocalNotification implements FREFunction
{
	@Override
	public FREObject call(FREContext context, FREObject[] args)
	{
		try
		{
			String json_notifObj = args[0].getAsString();

			JSONObject notifObj = new JSONObject(json_notifObj);
			// Scaled by 1000 to milliseconds, so a time of 90 becomes 90000.
			long when = notifObj.getLong("time")*1000;
			String contentText = notifObj.getString("contentText");
			String titleText = notifObj.getString("titleText");
			int iconId = context.getResourceId("drawable.sgs_x_promo_dog");
			String tickerText = notifObj.getString("tickerText");
			int notifId = notifObj.getInt("notifId");
			int channels[] = {NotificationCenter.SYSTEM_NOTIFICATION_CHANNEL};
			JSONObject userinfo = notifObj.getJSONObject("userinfo");
			// The activity class name is kept in a static field and also added to userinfo under
			// mainClassName.
			LocalNotificationIntentService.mainActivityClassName = context.getActivity().getClass().getName();

			userinfo.put("mainClassName", LocalNotificationIntentService.mainActivityClassName);

			// getJSONObject returns the same object modified above, so the serialized string
			// includes mainClassName.
			String strUserInfo = notifObj.getJSONObject("userinfo").toString();
			NotificationCenter.postNotification(context.getActivity(), iconId, titleText, contentText, tickerText, when, channels, notifId, strUserInfo);
		}
		catch(Exception e)
		{
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}

		return null;
	}
}
