package com.meldelix.sdk.mobile.ane.extensions.burstly;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

/**
 * Keeps the publisher id and the interstitial zone id (arguments 0 and 1) for the full-screen ad.
 */
public class StartWithApplicationIds implements FREFunction {
    public static String pubID;
    public static String interstitialID;

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        try {
            pubID = args[0].getAsString();
            interstitialID = args[1].getAsString();
        } catch (Exception ex) {
            Log.e(ZdkANEContext.TAG, ex.getMessage(), ex);
        }
        return null;
    }
}
