package com.obtelin.extension;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class ObtelinExtension implements FREExtension {

	@Override
	public FREContext createContext(String contextType) {
        // Every call returns a new context, and contextType is ignored.
        return new ObtelinContext();
	}

	@Override
	public void dispose() {
	}

	@Override
	public void initialize() {		
	}

}
