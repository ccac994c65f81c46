// Stand-in for the Burstly ad SDK (an ad service, not to be had): no ads are fetched.
package com.burstly.lib;

import android.content.Context;

public class BurstlySdk {
    private static boolean sInitialized;

    public static void init(Context context) {
        sInitialized = true;
    }

    public static boolean isInitialized() {
        return sInitialized;
    }
}
