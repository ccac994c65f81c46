// Stand-in for the Facebook SDK 3.x legacy API (a sign-in service, not to be had). Only what the
// 3.x path runs works; the legacy calls answer UnsupportedOperationException.
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {
    public interface RequestListener {
        void onComplete(String response, Object state);

        void onIOException(IOException e, Object state);

        void onFileNotFoundException(FileNotFoundException e, Object state);

        void onMalformedURLException(MalformedURLException e, Object state);

        void onFacebookError(FacebookError e, Object state);
    }

    public AsyncFacebookRunner(Facebook facebook) {
    }

    public void request(String graphPath, RequestListener listener) {
        throw new UnsupportedOperationException("legacy Facebook request");
    }

    public void request(String graphPath, Bundle parameters, RequestListener listener) {
        throw new UnsupportedOperationException("legacy Facebook request");
    }

    public void logout(Context context, RequestListener listener) {
        throw new UnsupportedOperationException("legacy Facebook logout");
    }
}
