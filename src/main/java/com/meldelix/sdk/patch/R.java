package com.meldelix.sdk.patch;

public final class R {
    public static final class string {
        public static final int client_id = 0x7f040000;
    }
}
