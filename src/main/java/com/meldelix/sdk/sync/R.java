package com.meldelix.sdk.sync;

/**
 * Skeleton R class providing the resource ids
 * this module refers to.
 */

public final class R {

  public static final class string {
    public static final int client_id = 0x7f040000;
  }
}
