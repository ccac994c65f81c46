/*
 * Stores a string value under a key in the shared preferences manager, taking the key and the
 * value as the first two arguments.
 */
package com.meldelix.sdk.mobile.ane.extensions.localstorage;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.localstorage.LocalStorage;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

//void localstorage_KeyValueStore_setValue(string, string);
public class KeyValueStoreSetValue implements FREFunction
{
    @Override
    public FREObject call(FREContext context, FREObject[] args)
    {
        try
        {
            String keyName = args[0].getAsString();
            String val = args[1].getAsString();
            // If either argument cannot be read as a string, the write is skipped and only the
            // error is logged.
            LocalStorage.INSTANCE.getPrefsManager().setString(keyName, val);
        }
        catch(Exception e)
        {
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        }

        return null;
    }
}
