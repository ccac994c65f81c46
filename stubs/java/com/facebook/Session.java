// Stand-in for the Facebook SDK 3.x (a sign-in service, not to be had).
// Opening a session signs in the stand-in player (StandInFacebook.PLAYER_ID) with a new token,
// or with the token its cache holds, unless the player cancels (StandInFacebook.cancelSignIn);
// state changes reach the callbacks on the main thread.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class Session {
    public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;
    private static final long TOKEN_LIFE_MS = 60L * 24 * 60 * 60 * 1000;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {
        StatusCallback mCallback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            mCallback = callback;
            return this;
        }
    }

    public static class Builder {
        private final Context mContext;
        private String mApplicationId;
        private TokenCachingStrategy mCache;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setApplicationId(String applicationId) {
            mApplicationId = applicationId;
            return this;
        }

        public Builder setTokenCachingStrategy(TokenCachingStrategy cache) {
            mCache = cache;
            return this;
        }

        /**
         * The cache is never loaded and a null app id stays null, unlike the SDK, which reads a
         * cached token and takes the app id from the manifest.
         */
        public Session build() {
            return new Session(mApplicationId, mCache);
        }
    }

    private final String mApplicationId;
    private final TokenCachingStrategy mCache;
    private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();
    private SessionState mState = SessionState.CREATED;
    private String mAccessToken;
    private Date mExpirationDate;

    private Session(String applicationId, TokenCachingStrategy cache) {
        mApplicationId = applicationId;
        mCache = cache;
    }

    /** The session of the token the bundle holds; null when it holds none. */
    public static Session restoreSession(Context context, TokenCachingStrategy cache, StatusCallback callback, Bundle bundle) {
        if (bundle == null || bundle.getString(TokenCachingStrategy.TOKEN_KEY) == null) {
            return null;
        }
        // The app id is fixed rather than the one that was saved.
        Session session = new Session(StandInFacebook.APP_ID, cache);
        session.mAccessToken = bundle.getString(TokenCachingStrategy.TOKEN_KEY);
        session.mExpirationDate = new Date(bundle.getLong(TokenCachingStrategy.EXPIRATION_DATE_KEY));
        session.mState = SessionState.CREATED_TOKEN_LOADED;
        if (callback != null) {
            session.mCallbacks.add(callback);
        }
        return session;
    }

    /**
     * Empty here, whereas the SDK makes this session the active one.
     */
    public static void setActiveSession(Session session) {
    }

    /** Writes the session's token into the bundle. */
    public static void saveSession(Session session, Bundle bundle) {
        bundle.putString(TokenCachingStrategy.TOKEN_KEY, session.mAccessToken);
        bundle.putLong(TokenCachingStrategy.EXPIRATION_DATE_KEY, session.mExpirationDate.getTime());
    }

    /**
     * Opens at once with no login screen or permission prompt, unlike the SDK, which shows a login
     * and finishes through onActivityResult.
     */
    public void openForRead(OpenRequest request) {
        if (request.mCallback != null && !mCallbacks.contains(request.mCallback)) {
            mCallbacks.add(request.mCallback);
        }
        if (StandInFacebook.cancelSignIn) {
            StandInFacebook.cancelSignIn = false;
            setState(SessionState.CLOSED_LOGIN_FAILED, new FacebookOperationCanceledException("sign-in cancelled"));
            return;
        }
        // A token kept from restoreSession or an earlier open is reused; only a session without
        // one gets a new token that lasts 60 days.
        if (mAccessToken == null) {
            mAccessToken = "fb-token-" + UUID.randomUUID();
            mExpirationDate = new Date(System.currentTimeMillis() + TOKEN_LIFE_MS);
        }
        if (mCache != null) {
            Bundle bundle = new Bundle();
            saveSession(this, bundle);
            mCache.save(bundle);
        }
        setState(SessionState.OPENED, null);
    }

    public void closeAndClearTokenInformation() {
        if (mCache != null) {
            mCache.clear();
        }
        mAccessToken = null;
        setState(SessionState.CLOSED, null);
    }

    public void addCallback(StatusCallback callback) {
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    /** No sign-in activity is shown by the stand-in, so no result concerns it. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public boolean isOpened() {
        return mState.isOpened();
    }

    public boolean isClosed() {
        return mState.isClosed();
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public Date getExpirationDate() {
        return mExpirationDate;
    }

    public String getApplicationId() {
        return mApplicationId;
    }

    private void setState(final SessionState state, final Exception exception) {
        mState = state;
        for (final StatusCallback callback : new ArrayList<StatusCallback>(mCallbacks)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    callback.call(Session.this, state, exception);
                }
            });
        }
    }
}
