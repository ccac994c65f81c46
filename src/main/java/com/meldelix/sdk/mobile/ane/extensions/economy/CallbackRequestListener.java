/*
 * Adapts the economy request listener to the ANE callback path: each outcome becomes one
 * Utilities.callCallback on the stored context and callback id, with no data payload.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.listener.GenericRequestListener;
import com.meldelix.sdk.mobile.ane.Utilities;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

/**
 * Reports an economy request's outcome to a callback id: success with no data, or the error's
 * code and message.
 */
class CallbackRequestListener implements GenericRequestListener {
	private final FREContext mContext;
	private final String mCallbackId;

	CallbackRequestListener(FREContext context, String callbackId) {
		mContext = context;
		mCallbackId = callbackId;
	}

	@Override
	public void onSuccess() {
		try {
			// Success is sent as status 0 with an empty message.
			Utilities.callCallback(mContext, mCallbackId, null, 0, "");
		} catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
	}

	@Override
	public void onError(EconomyErrorCode errorCode, String errorMessage) {
		try {
			// The status is the error code's numeric value. A failure to deliver is logged and is
			// not rethrown into the SDK's caller.
			Utilities.callCallback(mContext, mCallbackId, null, errorCode.getErrorCode(), errorMessage);
		} catch (Exception e) {
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
	}
}
