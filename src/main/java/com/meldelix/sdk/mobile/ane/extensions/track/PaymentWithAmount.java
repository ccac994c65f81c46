/*
 * Logs a payment of an integer amount in the given currency, with optional arguments at index 2
 * converted by Setup.json, in the same layout as EconomyWithAmount.
 */
package com.meldelix.sdk.mobile.ane.extensions.track;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

/**
 * MeldelixTrack_logPayment(amount, currency, optionalArgsJson).
 */
public class PaymentWithAmount implements FREFunction {
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		Setup.track(context).logPayment(args[0].getAsInt(), args[1].getAsString(), Setup.json(args, 2));
		return null;
	}
}
