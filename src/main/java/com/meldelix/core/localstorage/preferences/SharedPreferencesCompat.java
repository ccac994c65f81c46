package com.meldelix.core.localstorage.preferences;

import android.content.SharedPreferences;

public class SharedPreferencesCompat
{
	/** Saves the editor's changes in the background. */
	public static void apply(SharedPreferences.Editor editor)
	{
		editor.apply();
	}
}
