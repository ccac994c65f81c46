/*
 * Reads a string from the shared preferences manager for the runtime, passing the caller's second
 * argument as the default value.
 */
package com.meldelix.sdk.mobile.ane.extensions.localstorage;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.localstorage.LocalStorage;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

//string localstorage_KeyValueStore_getValue(string, string);
public class KeyValueStoreGetValue implements FREFunction
{
    @Override
    public FREObject call(FREContext context, FREObject[] args)
    {
        // Stays null if reading the arguments, the lookup or the conversion throws, so the runtime
        // then receives null instead of a string.
        FREObject result = null;
        try
        {
            String keyName = args[0].getAsString();
            String defValue = args[1].getAsString();

            String val = LocalStorage.INSTANCE.getPrefsManager().getString(keyName, defValue);

            result = FREObject.newObject(val);
        }
        catch(Exception e)
        {
            Log.e(ZdkANEContext.TAG, e.getMessage(), e);
        }

        return result;
    }
}
