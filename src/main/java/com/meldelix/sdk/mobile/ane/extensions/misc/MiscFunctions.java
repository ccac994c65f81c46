/*
 * Registers the miscellaneous handlers for dialog display and native logging, with initialize
 * mapped to NullFREFunction.
 */
package com.meldelix.sdk.mobile.ane.extensions.misc;

import com.adobe.fre.FREFunction;
import com.meldelix.sdk.mobile.ane.extensions.NullFREFunction;

import java.util.Map;

public class MiscFunctions
{
	public static void addFunctions(Map<String, FREFunction> functionMap)
	{
		functionMap.put("misc_initialize", new NullFREFunction());
        functionMap.put("misc_showDialog", new ShowDialog());
        functionMap.put("misc_nativeLogger", new NativeLogger());
	}
}
