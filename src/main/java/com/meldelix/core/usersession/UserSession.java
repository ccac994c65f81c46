/*
 * Base for the session kinds: shared id and token fields, the JSON key names that subclasses use
 * both to write and to read their stored form, and the calls each subclass must supply.
 */
package com.meldelix.core.usersession;

import android.text.TextUtils;

import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;

import java.util.HashMap;

public abstract class UserSession {
    private static final String TAG = UserSession.class.getSimpleName();
    public static final String ZID_KEY = "zid";
    public static final String APP_ID_KEY = "app_id";
    public static final String USER_ID_KEY = "user_id";

    public static final String TOKEN_KEY = "access_token";
    public static final String EXPIRES_KEY = "expires";
    public static final String TRANSLATED_TOKEN_KEY = "translated_token";

    protected static String sDapiUrl = "http://api.service.example/";

    /**
     * Package-private, so only code in this package can ask for the stored form.
     */
    abstract String serialize();

    public abstract String getDapiUser();
    public abstract String getDapiToken();
    public abstract HashMap<String, Object> getSessionMap();

    public String mAppId;
    public String mZid;
    public String mUserId;

    public String mToken;
    public SocialUtil.SNID mSnId;

    protected String mTranslatedToken; // for storing the encoded token for dapi

    /**
     * Empty ids are only logged; the values are still stored.
     */
    UserSession(String zid, String appId, String userId) {
        if (TextUtils.isEmpty(zid) ||
                TextUtils.isEmpty(appId) ||
                TextUtils.isEmpty(userId)) {
            Log.e(TAG, "Some params were empty");
        }
        mZid = zid;
        mAppId = appId;
        mUserId = userId;
    }

    /**
     * Sets nothing; each subclass parses the string and fills the fields itself.
     */
    UserSession(String serializedObject) {

    }

    // set the encoded token
    public void setTranslatedToken(String translatedToken) {
        mTranslatedToken = translatedToken;
    }

}
