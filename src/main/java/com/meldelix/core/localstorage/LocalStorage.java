/*
 * The single enum instance holds one shared PrefsManager; its init must still run before any value
 * is read.
 */
package com.meldelix.core.localstorage;

import com.meldelix.core.localstorage.preferences.PrefsManager;

/**
 * The SDK's local key-value storage.
 */
public enum LocalStorage
{
	INSTANCE;

	private final PrefsManager mPrefsManager = new PrefsManager();

	public PrefsManager getPrefsManager()
	{
		return mPrefsManager;
	}
}
