/*
 * Signs the device's anonymous player in. connect makes sure credentials exist in preferences,
 * then sends them to "anon.connect" with a new client. On an answer carrying a zid, it stores an
 * anonymous session before telling the listener. An answer without a zid is reported as a format
 * error and stores nothing.
 */
package com.meldelix.core.anon;

import android.content.Context;
import android.content.SharedPreferences;

import com.meldelix.core.dapi.DAPIClient;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.usersession.AnonUserSession;
import com.meldelix.core.usersession.UserSessionManager;
import com.meldelix.core.util.SocialUtil;

import java.util.UUID;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Signs the device's anonymous player in to the game: the player's identity (a user id and a
 * password made on first use) is kept in preferences, the server answers its zid and a token
 * (DAPI method "anon.connect"), and the session is stored in UserSessionManager.
 */
public class AnonymousAuth {
    private static final String PREFERENCES = "anonymous_auth";

    public interface AnonymousAuthListener {
        void onSuccess(String zid);

        void onError(int errorCode, String errorMessage);
    }

    private final Context mContext;
    private final String mAppId;

    public AnonymousAuth(Context context, String appId) {
        mContext = context.getApplicationContext();
        mAppId = appId;
    }

    public void connect(final AnonymousAuthListener listener) {
        // The credentials are created once and committed synchronously, so the reads just below
        // always find them and later runs reuse them.
        SharedPreferences prefs = mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (!prefs.contains("user_id")) {
            prefs.edit().putString("user_id", UUID.randomUUID().toString())
                    .putString("password", UUID.randomUUID().toString()).commit();
        }
        final String userId = prefs.getString("user_id", null);
        final String password = prefs.getString("password", null);
        // An empty anonymous subclass, new for each connect; only the app id is set on it.
        DAPIClient client = new DAPIClient(mContext) {
        };
        client.setAppId(mAppId);
        client.call("anon.connect", new JSONArray().put(userId).put(password).toString(), new ResponseListener<DAPIResponse>() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, DAPIResponse response) {
                JSONObject data = response.getCalls().optJSONObject(0).optJSONObject("data");
                // Missing data or an empty zid ends here, before any session is stored.
                if (data == null || data.optString(SocialUtil.ZID).isEmpty()) {
                    listener.onError(SocialUtil.STATUS_DAPI_RESPONSE_FORMAT_ERROR, "no zid in " + response.getData());
                    return;
                }
                String zid = data.optString(SocialUtil.ZID);
                // The session is stored before onSuccess, so the listener can use it at once.
                UserSessionManager.getInstance(mContext).addSession(SocialUtil.SNID.Anonymous, new AnonUserSession(zid,
                        mAppId, userId, password, data.optString("token"), data.optString("expires")));
                listener.onSuccess(zid);
            }

            @Override
            public void onError(int errorCode, String errorMessage, DAPIResponse response) {
                JSONObject error = response == null ? null : response.getError();
                // When the error object has no message, optString gives an empty string, not the
                // transport message.
                listener.onError(SocialUtil.STATUS_LOGIN_FAILED, error == null ? errorMessage : error.optString("message"));
            }
        });
    }
}
