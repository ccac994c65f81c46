/*
 * Initializes the shared preferences manager with the application context of the current activity.
 */
package com.meldelix.sdk.mobile.ane.extensions.localstorage;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.localstorage.LocalStorage;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

//void localstorage_KeyValueStore_initialize();
public class KeyValueStoreInitialize implements FREFunction
{
    @Override
    public FREObject call(FREContext context, FREObject[] args)
    {
        // There is no try block here, so a context that is not a ZdkANEContext, or a failing init,
        // throws out to the runtime instead of being logged.
        ZdkANEContext zContext = (ZdkANEContext) context;

        LocalStorage.INSTANCE.getPrefsManager().init(zContext.getActivity().getApplicationContext());
        return null;
    }
}
