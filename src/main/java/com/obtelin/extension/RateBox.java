/*
 * Keeps the rating-prompt state in static fields that mirror SharedPreferences. initRateBox loads
 * the stored never-again flag and rating time. showRatingPrompt checks the network and that state,
 * then builds a three-button dialog. The buttons persist the user's choice, open the store page
 * and dispatch status events back to AIR. mContext must be set before any method runs, since every
 * one of them reaches the activity through it.
 */
package com.obtelin.extension;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.adobe.fre.FREContext;

public class RateBox {

	public static String URL_AMAZON_STORE = "http://www.amazon.com/gp/mas/dl/android?p=";
	public static String URL_GOOGLE_STORE = "https://play.google.com/store/apps/details?id=";
	
	/**
	 * Set by goAndRate to whichever store base URL it chose.
	 */
	public static String storeUrl;

	private static boolean neverAgain;
	/**
	 * Milliseconds since the epoch when the user chose to rate; 0 means no rating has been
	 * recorded.
	 */
	private static long lastRatedAt;
	public static FREContext mContext;

	public RateBox(FREContext ctx) {
		mContext = ctx;
	}

	/**
	 * 
	 * Loads the stored rating state (never-again flag and last rating time).
	 * 
	 * */

	public static void initRateBox() {

		SharedPreferences prefs;
		SharedPreferences.Editor prefEditor;

		prefs = getPrefs();

		prefEditor = prefs.edit();
		// Defaults apply when a key is absent, for example on the first launch of an app version,
		// giving false and 0.
		neverAgain = prefs.getBoolean("neverAgain", false);
		lastRatedAt = prefs.getLong("lastRatedAt", 0);
		prefEditor.commit();
	}

	/**
	 * 
	 * Opens the URL to the present application in the correct store.
	 * 
	 * */
	public static void goAndRate(String packageId) {

		// With a manufacturer containing "amazon" and the package id "com.example.app", the URI
		// becomes the Amazon base URL followed by "com.example.app".
		storeUrl = (isAmazon() == true) ? URL_AMAZON_STORE : URL_GOOGLE_STORE;
		Uri uri = Uri.parse(storeUrl + packageId);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// Launched from the AIR activity as a view intent, so the system picks the handler for the
		// store URL.
		mContext.getActivity().startActivity(intent);
	}

	/**
	 * 
	 * Shows rating prompt. This method uses SDK's legacy AlertDialog
	 * 
	 * @param aT
	 *            Alert title
	 * @param aM
	 *            Alert message
	 * @param rn
	 *            Rate Now
	 * @param lt
	 *            Later
	 * @param nt
	 *            Never
	 * 
	 * 
	 * */

	public static void showRatingPrompt(final String packageId, final String aT,
			final String aM, final String rn, final String lt, final String nt) {

		if (isNetworkAvailable() == false) {
			// The dialog is skipped and only an event is sent, so the caller can retry later.
			mContext.dispatchStatusEventAsync("NETWORK_UNAVAILABLE", "");

		} else if (neverAgain == true || lastRatedAt != 0) {
			// Once the user has rated or declined, the call returns silently and sends no event.
			return;

		} else {

			AlertDialog.Builder builder = new AlertDialog.Builder(
					mContext.getActivity());

			builder.setMessage(aM);
			builder.setTitle(aT);

			builder.setPositiveButton(rn, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

					SharedPreferences prefs;
					SharedPreferences.Editor prefEditor;

					prefs = getPrefs();
					prefEditor = prefs.edit();

					// Stored before the store opens, so the next showRatingPrompt sees a nonzero
					// value and stays quiet.
					lastRatedAt = System.currentTimeMillis();

					prefEditor.putLong("lastRatedAt", lastRatedAt);
					prefEditor.commit();

					goAndRate(packageId);

					mContext.dispatchStatusEventAsync("RATE_SELECTED", "");
				}
			});

			builder.setNeutralButton(lt, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					// Nothing is persisted, so a later call can show the prompt again.
					mContext.dispatchStatusEventAsync("LATER_SELECTED", "");
				}
			});

			builder.setNegativeButton(nt,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences prefs;
							SharedPreferences.Editor prefEditor;

							prefs = getPrefs();
							prefEditor = prefs.edit();

							// Written to preferences and to memory, so both this session and later
							// launches skip the prompt.
							prefEditor.putBoolean("neverAgain", true);
							prefEditor.commit();
							neverAgain = true;

							mContext.dispatchStatusEventAsync("NEVER_SELECTED", "");
						}
					});

			AlertDialog dialog = builder.create();
			dialog.show();

			// Sent as soon as the dialog is shown, not when the user picks a button.
			mContext.dispatchStatusEventAsync("PROMPT_DISPLAYED", "");

		}
	}

	/**
	 * 
	 * Checks if a network connection is available
	 * 
	 * */

	public static boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext
				.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		// A null result means the system reports no active network. Any non-null network counts as
		// available.
		return activeNetworkInfo != null;
	}

	/**
	 * 
	 * Returns the preferences stored for the current app version.
	 * 
	 * @return prefs
	 * 
	 * */

	public static SharedPreferences getPrefs() {

		// Used as the version when the package lookup fails.
		String versionString = "1";
		
		try {
			versionString = mContext
					.getActivity()
					.getPackageManager()
					.getPackageInfo(mContext.getActivity().getPackageName(), 0)
					.versionName;
		} catch (Exception e) {
			Log.e("[RBExtension]", "Couldn't read version string!");
		}

		// The file name is the prefix plus versionName, for example "rbmmgex2.0". Each app version
		// therefore starts with an empty state, and the prompt can reappear after an update.
		return mContext.getActivity().getSharedPreferences(
				"rbmmgex" + versionString, Context.MODE_PRIVATE);
	}

	/**
	 * 
	 * Checks if activity is running on an Amazon device
	 * 
	 * */

	public static boolean isAmazon() {
		String deviceName = Build.MANUFACTURER;
		// Case-insensitive substring match, so any manufacturer name containing "amazon" counts.
		return (deviceName.toLowerCase().indexOf("amazon") != -1);
	}
}
