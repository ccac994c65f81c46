package com.meldelix.core.localstorage.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values kept in the SDK's SharedPreferences file. init must run before the values are
 * read or written.
 */
public class PrefsManager
{
	private static final String PREFS_NAME = "zdk_key_value_store";

	private SharedPreferences mPrefs;

	public void init(Context context)
	{
		mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public void setString(String key, String value)
	{
		SharedPreferencesCompat.apply(mPrefs.edit().putString(key, value));
	}

	public void remove(String key)
	{
		SharedPreferencesCompat.apply(mPrefs.edit().remove(key));
	}

	public String getString(String key, String defaultValue)
	{
		return mPrefs.getString(key, defaultValue);
	}
}
