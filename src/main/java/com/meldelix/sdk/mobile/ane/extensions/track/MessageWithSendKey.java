/*
 * Logs a message by its send key with optional arguments from Setup.json. It shares the logMessage
 * name with MessageToZIDList but takes no channel or recipients.
 */
package com.meldelix.sdk.mobile.ane.extensions.track;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

/**
 * MeldelixTrack_logMessageSendKey(sendKey, optionalArgsJson).
 */
public class MessageWithSendKey implements FREFunction {
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		Setup.track(context).logMessage(args[0].getAsString(), Setup.json(args, 1));
		return null;
	}
}
