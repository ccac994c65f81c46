/*
 * Stores a Facebook session token by overriding TokenCachingStrategy's load, save and clear
 * against a private preferences file whose name the caller supplies.
 */
package com.meldelix.sdk.snwrappers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.facebook.TokenCachingStrategy;

/**
 * Keeps the Facebook session's token and its expiry in the wrapper's own preferences file.
 */
public class FBTokenCache extends TokenCachingStrategy {
    private final SharedPreferences mPrefs;

    public FBTokenCache(Context context, String prefsName) {
        mPrefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    @Override
    public Bundle load() {
        Bundle bundle = new Bundle();
        // Without a stored token this returns an empty Bundle, and the expiry is copied only
        // together with a token.
        if (mPrefs.contains(TOKEN_KEY)) {
            bundle.putString(TOKEN_KEY, mPrefs.getString(TOKEN_KEY, null));
            bundle.putLong(EXPIRATION_DATE_KEY, mPrefs.getLong(EXPIRATION_DATE_KEY, 0));
        }
        return bundle;
    }

    @Override
    public void save(Bundle bundle) {
        mPrefs.edit().putString(TOKEN_KEY, bundle.getString(TOKEN_KEY))
                .putLong(EXPIRATION_DATE_KEY, bundle.getLong(EXPIRATION_DATE_KEY)).commit();
    }

    @Override
    public void clear() {
        // Clears the whole preferences file, so any other key kept under the same name is removed
        // too.
        mPrefs.edit().clear().commit();
    }
}
