/*
 * Restores a MeldelixWFN-network session from JSON text and writes it back with the same keys.
 * Zid, app id, user id and token are required on read, and the translated token is optional. DAPI
 * calls are signed with the zid and with the translated token when there is one.
 */
package com.meldelix.core.usersession;

import android.text.TextUtils;

import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stored session on the MeldelixWFN network, restored from its serialized form.
 */
public class MeldelixWFNSession extends UserSession {
    private static final String TAG = MeldelixWFNSession.class.getSimpleName();

    /**
     * A missing required key is logged rather than thrown, and the fields after it stay unread.
     */
    MeldelixWFNSession(String serializedObject) {
        super(serializedObject);
        mSnId = SocialUtil.SNID.MeldelixWFN;
        try {
            JSONObject json = new JSONObject(serializedObject);
            mZid = json.getString(ZID_KEY);
            mAppId = json.getString(APP_ID_KEY);
            mUserId = json.getString(USER_ID_KEY);
            mToken = json.getString(TOKEN_KEY);
            // Absent key gives "", which getDapiToken treats as no translated token.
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
            json.put(TOKEN_KEY, mToken);
            // A null translated token removes the key, so the next read yields "".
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
        // Falls back to the original token when the translated one is null or empty.
        return TextUtils.isEmpty(mTranslatedToken) ? mToken : mTranslatedToken;
    }

    @Override
    public HashMap<String, Object> getSessionMap() {
        // Holds only zid, user id and original token, with no app id or translated token.
        HashMap<String, Object> sessionObject = new HashMap<String, Object>();
        sessionObject.put(ZID_KEY, mZid);
        sessionObject.put(USER_ID_KEY, mUserId);
        sessionObject.put(TOKEN_KEY, mToken);
        return sessionObject;
    }
}
