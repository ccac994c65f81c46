/*
 * Handles the runtime's cancel-scheduled-notifications call by asking the system notification
 * channel to cancel everything scheduled for the current activity, ignoring any arguments.
 */
package com.meldelix.sdk.mobile.ane.extensions.localnotifications;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;
import com.meldelix.sdk.notifications.SystemNotificationChannel;

public class CancelLocalNotification implements FREFunction
{
	@Override
	public FREObject call(FREContext context, FREObject[] args)
	{
		try
		{
			SystemNotificationChannel.cancelAllScheduled(context.getActivity());
		}
		catch(Exception e)
		{
			// Failures are only logged, and the caller gets null whether or not the cancel
			// succeeded.
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}

		return null;
	}
}
