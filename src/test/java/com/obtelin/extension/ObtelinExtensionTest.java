/*
 * Exercises ObtelinExtension through Host, which calls functions by name and records status events
 * posted to the main looper. The rating dialog is driven with Robolectric's latest-dialog shadow:
 * neutral reports later, positive reports rate and opens the store, and negative reports never.
 */
package com.obtelin.extension;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import testing.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ObtelinExtensionTest {
	/**
	 * The first value is the package placed in the store URL; the rest are the dialog texts.
	 */
	private static final Object[] PROMPT = {"com.example.game", "Rate us", "Enjoying it?", "Rate", "Later", "Never"};

	@Test
	public void ratePromptDispatchesEachButtonAndRateOpensTheStore() throws Exception {
		Host host = new Host(new ObtelinExtension());
		host.call("initRateBox");
		assertEquals(true, host.call("showRatingPrompt", PROMPT).getAsBool());
		press(host, AlertDialog.BUTTON_NEUTRAL);
		host.call("showRatingPrompt", PROMPT);
		press(host, AlertDialog.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("PROMPT_DISPLAYED", "LATER_SELECTED", "PROMPT_DISPLAYED", "RATE_SELECTED"), host.codes());
		Intent store = shadowOf(host.activity).getNextStartedActivity();
		assertEquals("https://play.google.com/store/apps/details?id=com.example.game", store.getDataString());
		host.call("showRatingPrompt", PROMPT);
		// After Rate, a further prompt dispatches nothing, so four events remain.
		assertEquals(4, host.events.size());
	}

	@Test
	public void neverStopsLaterPromptsEvenAfterARestart() throws Exception {
		Host host = new Host(new ObtelinExtension());
		host.call("initRateBox");
		host.call("showRatingPrompt", PROMPT);
		press(host, AlertDialog.BUTTON_NEGATIVE);
		// A second Host in the same test shares the application's storage, so the Never choice
		// still holds.
		Host again = new Host(new ObtelinExtension());
		again.call("initRateBox");
		again.call("showRatingPrompt", PROMPT);
		assertEquals(Arrays.asList("PROMPT_DISPLAYED", "NEVER_SELECTED"), host.codes());
		assertTrue(again.events.isEmpty());
	}

	@Test
	public void withoutANetworkThePromptReportsItAndStillReturnsTrue() throws Exception {
		Host host = new Host(new ObtelinExtension());
		// With no active network the prompt reports NETWORK_UNAVAILABLE instead of showing the
		// dialog.
		shadowOf(host.activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		host.call("initRateBox");
		assertEquals(true, host.call("showRatingPrompt", PROMPT).getAsBool());
		assertEquals(Arrays.asList("NETWORK_UNAVAILABLE"), host.codes());
	}

	@Test
	public void deviceInfoGivesModelAndSdkLevel() throws Exception {
		Host host = new Host(new ObtelinExtension());
		assertEquals(Build.MODEL, host.call("getDeviceModel").getAsString());
		assertEquals(Build.VERSION.SDK_INT, host.call("getAndroidSDKVersion").getAsInt());
	}

	/**
	 * Idling the main looper after the click delivers the status events, which are posted
	 * asynchronously.
	 */
	private static void press(Host host, int button) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		host.idle();
	}
}
