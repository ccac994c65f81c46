/*
 * Holds one Facebook login (ids, access token, expiry) and turns it into the forms other code
 * needs: a JSON string for storage, a map of its core fields, and the token sent with service
 * calls. The string constructor reads back the keys that serialize writes. update swaps in a new
 * token and drops any stored translated token, so getDapiToken builds its token again from the new
 * values.
 */
package com.meldelix.core.usersession;

import android.text.TextUtils;

import com.meldelix.core.util.DAPIEncoder;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookUserSession extends UserSession {
    private static final String TAG = FacebookUserSession.class.getSimpleName();

    /**
     * Expiry value given by the caller; it is stored and written out unchanged, and nothing here
     * compares it with the clock.
     */
    public long mAccessTokenExpires;

    protected static final String OAUTH = "oauth";

    public FacebookUserSession(String zid, String appId, String userId, String token, long accessTokenExpires) {
        super(zid, appId, userId);
        init(token, accessTokenExpires);
    }

    /**
     * If a required key is missing, the exception is logged and init is skipped, so mToken and
     * mSnId stay null; for example, a stored string without access_token leaves a session with ids
     * but no token.
     */
    FacebookUserSession(String serializedObject) {
        super(serializedObject);
        try {
            JSONObject json = new JSONObject(serializedObject);
            mZid = json.getString(UserSession.ZID_KEY);
            mAppId = json.getString(UserSession.APP_ID_KEY);
            mUserId = json.getString(UserSession.USER_ID_KEY);
            // optString yields an empty string when the key is absent, and getDapiToken treats
            // that the same as having no translated token.
            mTranslatedToken = json.optString(UserSession.TRANSLATED_TOKEN_KEY);
            init(json.getString(UserSession.TOKEN_KEY),
                 json.getLong(UserSession.EXPIRES_KEY));
        } catch (JSONException je) {
            Log.e(TAG, je.getMessage(), je);
        }
    }

    private void init(String token, long accessTokenExpires) {
        mToken = token;
        mAccessTokenExpires = accessTokenExpires;
        mSnId = SocialUtil.SNID.Facebook;
    }

    @Override
    String serialize() {
        JSONObject json = new JSONObject();
        try {
            json.put(UserSession.ZID_KEY, mZid);
            json.put(UserSession.APP_ID_KEY, mAppId);
            json.put(UserSession.USER_ID_KEY, mUserId);
            json.put(UserSession.TOKEN_KEY, mToken);
            json.put(UserSession.EXPIRES_KEY, mAccessTokenExpires);
            // With org.json, putting a null value removes the key, so a session with no translated
            // token is stored without that entry.
            json.put(UserSession.TRANSLATED_TOKEN_KEY, mTranslatedToken);
        } catch (JSONException je) {
            Log.e(TAG, je.getMessage(), je);
        }
        return json.toString();
    }

    @Override
    public HashMap<String, Object> getSessionMap() {
        // Only zid, user id, token and expiry go into the map; app id and translated token are
        // left out.
        HashMap<String, Object> sessionObject = new HashMap<String, Object>();
        sessionObject.put(ZID_KEY,  mZid);
        sessionObject.put(USER_ID_KEY,  mUserId);
        sessionObject.put(TOKEN_KEY,  mToken);
        sessionObject.put(EXPIRES_KEY,  mAccessTokenExpires);
        return sessionObject;
    }

    public void update(String token, long accessTokenExpires) {
        mToken = token;
        mAccessTokenExpires = accessTokenExpires;
        mTranslatedToken = null;
    }

    @Override
    public String getDapiUser() {
        return mZid;
    }

    @Override
    public String getDapiToken() {
        String returnToken = null;
        if (!TextUtils.isEmpty(mTranslatedToken)) {
            returnToken = mTranslatedToken;
        } else {
            try {
                returnToken = DAPIEncoder.encodeSession(mAppId, mSnId.toString(), mZid, mUserId, mToken);
            } catch (JSONException je) {
                Log.e(TAG, "Unable to encode facebook session");
            }
        }
        return returnToken;
    }

}
