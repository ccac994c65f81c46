// Stand-in for the Facebook SDK 3.x legacy API (a sign-in service, not to be had). Only what the
// 3.x path runs works; the legacy calls answer UnsupportedOperationException.
package com.facebook.android;

public class DialogError extends Throwable {
}
