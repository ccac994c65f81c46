package com.meldelix.sdk.mobile.ane.extensions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

/**
 * The extension's initializer, the class the AIR runtime loads.
 */
public class ZdkANEExtension implements FREExtension
{
	@Override
	public FREContext createContext(String contextType)
	{
		return new ZdkANEContext();
	}

	@Override
	public void dispose()
	{
	}

	@Override
	public void initialize()
	{
	}
}
