/*
 * Shows a full-screen ad through the extension and follows it through both activities it starts.
 * The extension's FullScreenActivity starts the BurstlyFullscreenActivity, and that activity
 * reports READY on display and DISMISSED when its close button is clicked. Robolectric only
 * records started activities, so the test builds each one from its recorded intent.
 */
package com.meldelix.sdk.mobile.ane.extensions.burstly;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.burstly.lib.component.networkcomponent.burstly.BurstlyFullscreenActivity;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEExtension;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testing.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FullScreenAdTest {

	@Test
	public void theAdIsShownAndItsCloseButtonDismissesIt() throws Exception {
		Host host = new Host(new ZdkANEExtension());
		host.call("burstly_startWithApplicationIds", "pub-1", "zone-2");
		host.call("burstly_showFullScreenAdView");
		Intent started = shadowOf(host.activity).getNextStartedActivity();
		Activity adActivity = Robolectric.buildActivity(ShowFullScreenAdView.FullScreenActivity.class, started).setup().get();
		Intent shown = shadowOf(adActivity).getNextStartedActivity();
		// Building the ad library's activity from the recorded intent is what sends the display
		// event.
		Activity burstly = Robolectric.buildActivity(BurstlyFullscreenActivity.class, shown).setup().get();
		host.idle();
		assertEquals("ZDK_BURSTLY_FS_DISPLAY_EVENT", host.events.get(0)[0]);
		assertEquals("READY", host.level(0).getJSONObject("data").getString("status"));

		// The close button is the second child of the view inside the content frame.
		ViewGroup decorated = (ViewGroup) ((ViewGroup) burstly.findViewById(android.R.id.content)).getChildAt(0);
		ImageView close = (ImageView) decorated.getChildAt(1);
		close.performClick();
		host.idle();
		assertEquals("DISMISSED", host.level(1).getJSONObject("data").getString("status"));
		assertTrue(burstly.isFinishing());
		// Closing finishes both the ad library's activity and the extension's activity that
		// started it.
		assertTrue(adActivity.isFinishing());
	}
}
