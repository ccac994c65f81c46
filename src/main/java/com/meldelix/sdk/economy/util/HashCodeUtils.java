/*
 * One step of a 37-multiplier hash; hash(1, null) gives 37.
 */
package com.meldelix.sdk.economy.util;

public class HashCodeUtils {
    public static int hash(int seed, Object o) {
        return 37 * seed + (o == null ? 0 : o.hashCode());
    }
}
