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

    public Facebook(String appId) {
    }

    /**
     * Ignores the session, unlike the SDK, whose legacy calls then act with its token.
     */
    public void setSession(Session session) {
    }

    public boolean isSessionValid() {
        throw new UnsupportedOperationException("legacy Facebook session");
    }

    public String getAccessToken() {
        throw new UnsupportedOperationException("legacy Facebook session");
    }

    public long getAccessExpires() {
        throw new UnsupportedOperationException("legacy Facebook session");
    }

    public void setAccessToken(String token) {
        throw new UnsupportedOperationException("legacy Facebook session");
    }

    public void setAccessExpires(long expires) {
        throw new UnsupportedOperationException("legacy Facebook session");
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
