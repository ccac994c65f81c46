// Stand-in for the Facebook SDK 3.x legacy API (a sign-in service, not to be had). Only what the
// 3.x path runs works; the legacy calls answer UnsupportedOperationException.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;

public class Facebook {
    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    public interface ServiceListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(Error e);
    }

    private Session mSession;
    private String mAccessToken;
    private long mAccessExpires;

    public Facebook(String appId) {
    }

    public void setSession(Session session) {
        mSession = session;
    }

    public boolean isSessionValid() {
        return mSession != null ? mSession.isOpened() : mAccessToken != null && mAccessExpires > System.currentTimeMillis();
    }

    public String getAccessToken() {
        return mSession != null ? mSession.getAccessToken() : mAccessToken;
    }

    public long getAccessExpires() {
        return mSession != null ? mSession.getExpirationDate().getTime() : mAccessExpires;
    }

    public void setAccessToken(String token) {
        mAccessToken = token;
    }

    public void setAccessExpires(long expires) {
        mAccessExpires = expires;
    }

    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        throw new UnsupportedOperationException("legacy Facebook login");
    }

    public boolean extendAccessToken(Context context, ServiceListener listener) {
        throw new UnsupportedOperationException("legacy Facebook token extension");
    }

    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        throw new UnsupportedOperationException("legacy Facebook login");
    }

    public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
        throw new UnsupportedOperationException("legacy Facebook dialog");
    }
}
