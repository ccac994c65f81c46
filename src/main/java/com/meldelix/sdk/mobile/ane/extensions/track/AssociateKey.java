/*
 * Logs an association of a key with a value on the tracker that Setup.track returns for this
 * context. No exception is caught here.
 */
package com.meldelix.sdk.mobile.ane.extensions.track;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

/**
 * MeldelixTrack_logAssociate(key, value).
 */
public class AssociateKey implements FREFunction {
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		Setup.track(context).logAssociate(args[0].getAsString(), args[1].getAsString());
		return null;
	}
}
