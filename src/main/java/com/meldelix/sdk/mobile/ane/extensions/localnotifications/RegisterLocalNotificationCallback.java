/*
 * Records the runtime's callback id in a static field of LocalNotificationIntentService, where
 * that class can read it, then checks whether the activity was launched from a notification. If
 * the launch intent carries a userinfo extra, that JSON is parsed and delivered to the callback
 * right away, so a notification that started the app is reported as soon as the callback is
 * registered.
 */
package com.meldelix.sdk.mobile.ane.extensions.localnotifications;

import android.content.Intent;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.sdk.mobile.ane.Utilities;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

import org.json.JSONObject;

public class RegisterLocalNotificationCallback implements FREFunction
{
	@Override
	public FREObject call(FREContext context, FREObject[] args)
	{
		try
		{
			String cbID = args[0].getAsString();
			// Stored before the intent check, so the id is kept even when no notification launched
			// the app or the JSON fails to parse.
			LocalNotificationIntentService.cbID = cbID;

			JSONObject userInfo = null;
			Intent intent = context.getActivity().getIntent();

			if(intent != null && intent.hasExtra("userinfo"))
			{
				String json_userInfo = intent.getExtras().getString("userinfo");
				userInfo = new JSONObject(json_userInfo);

				// Sent through the shared ZdkANEContext.instance rather than the context passed
				// in, with status 0 and an empty message.
				Utilities.callCallback(ZdkANEContext.instance, cbID , userInfo, 0, "");
			}
		}
		catch(Exception e)
		{
			//Catching Exception up the hierarchy since its the parent class of JSONException
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}

		return null;
	}
}
