// Stand-in for the Facebook SDK 3.x (a sign-in service, not to be had).
// Where a session's token is kept between runs.
package com.facebook;

import android.os.Bundle;

public abstract class TokenCachingStrategy {
    public static final String TOKEN_KEY = "com.facebook.TokenCachingStrategy.Token";
    public static final String EXPIRATION_DATE_KEY = "com.facebook.TokenCachingStrategy.ExpirationDate";

    public abstract Bundle load();

    public abstract void save(Bundle bundle);

    public abstract void clear();
}
