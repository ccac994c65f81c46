package com.meldelix.sdk.push;

public final class R {
    public static final class string {
        public static final int client_id=0x7f040000;
    }
}
