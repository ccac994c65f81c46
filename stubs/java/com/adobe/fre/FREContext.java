// Stand-in for the Adobe AIR runtime's FREContext (com.adobe.fre). The host (the runtime, here the
// host example or a test) gives the application's one activity and receives the status events.
package com.adobe.fre;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

public abstract class FREContext {
	/** Receives what the extension dispatches to ActionScript. */
	public interface StatusEventListener {
		void onStatusEvent(String code, String level);
	}

	private static Activity sActivity;
	private StatusEventListener mListener;

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();

	/** Host side: the activity of the AIR application, shared by every context. */
	public static void setHostActivity(Activity activity) {
		sActivity = activity;
	}

	/** Host side: where status events go. */
	public void setStatusEventListener(StatusEventListener listener) {
		mListener = listener;
	}

	public Activity getActivity() {
		return sActivity;
	}

	/** Resolves "type.name" through the application's resources; 0 when there is none. */
	public int getResourceId(String typeAndName) {
		int dot = typeAndName.indexOf('.');
		return sActivity.getResources().getIdentifier(typeAndName.substring(dot + 1),
				typeAndName.substring(0, dot), sActivity.getPackageName());
	}

	/** Like the runtime, hands the event to the host later, on the main thread. */
	public void dispatchStatusEventAsync(final String code, final String level) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (mListener != null) {
					mListener.onStatusEvent(code, level);
				}
			}
		});
	}
}
