package com.obtelin.extension;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class ObtelinExtension implements FREExtension {

	@Override
	public FREContext createContext(String arg0) {
        // Every call returns a new context, and arg0 is ignored.
        return new ObtelinContext();
	}

	@Override
	public void dispose() {
	}

	@Override
	public void initialize() {		
	}

}
