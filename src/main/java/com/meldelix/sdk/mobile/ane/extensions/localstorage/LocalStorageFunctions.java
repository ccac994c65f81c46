/*
 * Registers the key-value storage handlers under their runtime names; synchronize maps to
 * NullFREFunction, while initialize, setValue, removeValue and getValue each get a dedicated
 * handler instance.
 */
package com.meldelix.sdk.mobile.ane.extensions.localstorage;

import com.adobe.fre.FREFunction;
import com.meldelix.sdk.mobile.ane.extensions.NullFREFunction;

import java.util.Map;

public class LocalStorageFunctions
{
    public static void addFunctions(Map<String, FREFunction> functionMap)
    {
        functionMap.put("localstorage_KeyValueStore_initialize", new KeyValueStoreInitialize());
        functionMap.put("localstorage_KeyValueStore_synchronize", new NullFREFunction());
        functionMap.put("localstorage_KeyValueStore_setValue", new KeyValueStoreSetValue());
        functionMap.put("localstorage_KeyValueStore_removeValue", new KeyValueStoreRemoveValue());
        functionMap.put("localstorage_KeyValueStore_getValue", new KeyValueStoreGetValue());
    }
}
