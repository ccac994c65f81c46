// Stand-in for the Facebook SDK 3.x (a sign-in service, not to be had).
// Reported when the player cancels a dialog.
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
