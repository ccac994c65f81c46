/*
 * Exposes four native functions to the AIR runtime. Two of them wrap device facts from Build: the
 * integer SDK level and the model string. The other two pass work to the static RateBox methods,
 * and first store the calling context in RateBox's shared static field, because every RateBox
 * method reaches the activity through it.
 */
package com.obtelin.extension;

import android.os.Build;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

import java.util.HashMap;
import java.util.Map;

public class ObtelinContext extends FREContext {
	public String storeUrl;

	public static String URL_AMAZON_STORE = "http://www.amazon.com/gp/mas/dl/android?p=";
	public static String URL_GOOGLE_STORE = "https://play.google.com/store/apps/details?id=";

	@Override
	public void dispose() {
	}

	@Override
	public Map<String, FREFunction> getFunctions() {
		// Each key is the name ActionScript uses to call the function, and each call builds a
		// fresh map.
		Map<String, FREFunction> map = new HashMap<String, FREFunction>();
		map.put("initRateBox", new FREInitRateBox());
		map.put("showRatingPrompt", new FREShowRatingPrompt());
		map.put("getDeviceModel", new FREGetDeviceModel());
		map.put("getAndroidSDKVersion", new FREGetAndroidSDKVersion());
		return map;
	}

	private class FREGetAndroidSDKVersion implements FREFunction {
		@Override
		public FREObject call(FREContext context, FREObject[] args) {
			int result = Build.VERSION.SDK_INT;
			FREObject frs = null;
			try {
				// If the wrap is made on the wrong thread, the error is logged and the caller
				// receives null.
				frs = FREObject.newObject(result);
			} catch (FREWrongThreadException e) {
				Log.e("GetDeviceModel", e.toString());
			}
			return frs;
		}
	}

	private class FREGetDeviceModel implements FREFunction {
		@Override
		public FREObject call(FREContext context, FREObject[] args) {
			String result = Build.MODEL;
			FREObject frs = null;
			try {
				frs = FREObject.newObject(result);
			} catch (FREWrongThreadException e) {
				Log.e("GetDeviceModel", e.toString());
			}
			return frs;
		}
	}

	private class FREInitRateBox implements FREFunction {

		@Override
		public FREObject call(FREContext ctx, FREObject[] args) {
			// Set before initRateBox because getPrefs reads preferences through this context, and
			// each call overwrites it.
			RateBox.mContext = ctx;
			RateBox.initRateBox();
			return null;
		}

	}

	private class FREShowRatingPrompt implements FREFunction {

		@Override
		public FREObject call(FREContext ctx, FREObject[] args) {
			FREObject frs = null;

			try {

				// Filled only when unset, so the prompt can run without an init call. In that case
				// neverAgain and lastRatedAt keep their static defaults, false and 0.
				if (RateBox.mContext == null) {
					RateBox.mContext = ctx;
				}

				// Expects six strings in this order: package id, title, message, then the rate,
				// later and never labels. With fewer arguments the exception is caught and null is
				// returned.
				RateBox.showRatingPrompt(args[0].getAsString(),
						args[1].getAsString(), args[2].getAsString(),
						args[3].getAsString(), args[4].getAsString(),
						args[5].getAsString());

				// True only means the call finished. The dialog may not have been shown, because
				// the network check or the stored state can stop it.
				frs = FREObject.newObject(true);

			} catch (Exception e) {
				Log.e("RateNow", e.toString());
			}

			return frs;
		}
	}

}
