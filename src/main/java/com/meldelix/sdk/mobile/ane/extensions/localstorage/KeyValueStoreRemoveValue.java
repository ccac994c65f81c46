/*
 * Removes one key, named by the first argument, from the shared preferences manager.
 */
package com.meldelix.sdk.mobile.ane.extensions.localstorage;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.localstorage.LocalStorage;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

//void localstorage_KeyValueStore_removeValue(string);
public class KeyValueStoreRemoveValue implements FREFunction
{
    @Override
    public FREObject call(FREContext context, FREObject[] args)
    {
        try
        {
            String keyName = args[0].getAsString();
            // Any exception, including a missing argument, is logged, and the call still returns
            // null.
            LocalStorage.INSTANCE.getPrefsManager().remove(keyName);
        }
        catch(Exception e)
        {
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        }

        return null;
    }
}
