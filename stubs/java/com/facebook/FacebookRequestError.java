// Stand-in for the Facebook SDK 3.x (a sign-in service, not to be had).
package com.facebook;

public class FacebookRequestError {
    private final int mCode;
    private final String mMessage;

    public FacebookRequestError(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public int getErrorCode() {
        return mCode;
    }

    public String getErrorMessage() {
        return mMessage;
    }
}
