/*
 * Holds an anonymous player's session and converts it to and from JSON text for storage. serialize
 * and the string constructor use the same keys, so a round trip restores every field. On read,
 * zid, app id, user id and token are required, while password, expiry and translated token are
 * optional. getDapiToken prefers the translated token over the original one.
 */
package com.meldelix.core.usersession;

import android.text.TextUtils;

import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The session of an anonymous player: the server's zid for a device identity (user id and
 * password) and the token DAPI calls are signed with.
 */
public class AnonUserSession extends UserSession {
    private static final String TAG = AnonUserSession.class.getSimpleName();
    public static final String PASSWORD_KEY = "password";

    public String mPassword;
    public String mExpires;

    public AnonUserSession(String zid, String appId, String userId, String password, String token, String expires) {
        super(zid, appId, userId);
        mPassword = password;
        mToken = token;
        mExpires = expires;
        mSnId = SocialUtil.SNID.Anonymous;
    }

    /**
     * A missing required key throws and is logged, and the fields after it are not read.
     */
    AnonUserSession(String serializedObject) {
        super(serializedObject);
        mSnId = SocialUtil.SNID.Anonymous;
        try {
            JSONObject json = new JSONObject(serializedObject);
            mZid = json.getString(ZID_KEY);
            mAppId = json.getString(APP_ID_KEY);
            mUserId = json.getString(USER_ID_KEY);
            // optString yields "" for an absent key, so a session stored without a password reads
            // back with an empty one.
            mPassword = json.optString(PASSWORD_KEY);
            mToken = json.getString(TOKEN_KEY);
            mExpires = json.optString(EXPIRES_KEY);
            mTranslatedToken = json.optString(TRANSLATED_TOKEN_KEY);
        } catch (JSONException je) {
            Log.e(TAG, je.getMessage(), je);
        }
    }

    @Override
    String serialize() {
        JSONObject json = new JSONObject();
        try {
            json.put(ZID_KEY, mZid);
            json.put(APP_ID_KEY, mAppId);
            json.put(USER_ID_KEY, mUserId);
            // org.json's put with a null value removes the key, so null fields are left out and
            // later read back as "".
            json.put(PASSWORD_KEY, mPassword);
            json.put(TOKEN_KEY, mToken);
            json.put(EXPIRES_KEY, mExpires);
            json.put(TRANSLATED_TOKEN_KEY, mTranslatedToken);
        } catch (JSONException je) {
            Log.e(TAG, je.getMessage(), je);
        }
        return json.toString();
    }

    @Override
    public String getDapiUser() {
        return mZid;
    }

    @Override
    public String getDapiToken() {
        // A null or empty translated token falls back to the original token, for example after it
        // was read back as "".
        return TextUtils.isEmpty(mTranslatedToken) ? mToken : mTranslatedToken;
    }

    @Override
    public HashMap<String, Object> getSessionMap() {
        // Leaves out the app id and the translated token, so the map always carries the original
        // token.
        HashMap<String, Object> sessionObject = new HashMap<String, Object>();
        sessionObject.put(ZID_KEY, mZid);
        sessionObject.put(USER_ID_KEY, mUserId);
        sessionObject.put(PASSWORD_KEY, mPassword);
        sessionObject.put(TOKEN_KEY, mToken);
        sessionObject.put(EXPIRES_KEY, mExpires);
        return sessionObject;
    }
}
