/*
 * Routes one native call from ActionScript to one of the MeldelixTrack handler classes. call reads
 * the function name from the first argument and strips it off. It then compares the name
 * case-insensitively against a fixed chain of names. The matching handler gets the same context
 * and the shortened argument array, and its return value becomes the result. Any exception from
 * reading arguments or from a handler is logged and turns into a null result.
 */
package com.meldelix.sdk.mobile.ane.extensions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.mobile.ane.extensions.track.AssociateKey;
import com.meldelix.sdk.mobile.ane.extensions.track.BuildSendKeyForChannel;
import com.meldelix.sdk.mobile.ane.extensions.track.Count;
import com.meldelix.sdk.mobile.ane.extensions.track.DemographicAge;
import com.meldelix.sdk.mobile.ane.extensions.track.EconomyWithAmount;
import com.meldelix.sdk.mobile.ane.extensions.track.GoodsPurchaseWithName;
import com.meldelix.sdk.mobile.ane.extensions.track.GoodsUseWithName;
import com.meldelix.sdk.mobile.ane.extensions.track.Install;
import com.meldelix.sdk.mobile.ane.extensions.track.LanguageForLocaleIndentifier;
import com.meldelix.sdk.mobile.ane.extensions.track.MessageClickWithOptionalArgs;
import com.meldelix.sdk.mobile.ane.extensions.track.MessageToZIDList;
import com.meldelix.sdk.mobile.ane.extensions.track.MessageWithSendKey;
import com.meldelix.sdk.mobile.ane.extensions.track.MilestoneWithOptionalArgs;
import com.meldelix.sdk.mobile.ane.extensions.track.NumFriends;
import com.meldelix.sdk.mobile.ane.extensions.track.PaymentWithAmount;
import com.meldelix.sdk.mobile.ane.extensions.track.Perf;
import com.meldelix.sdk.mobile.ane.extensions.track.RebuildSendKey;
import com.meldelix.sdk.mobile.ane.extensions.track.Setup;
import com.meldelix.sdk.mobile.ane.extensions.track.Visit;

import java.util.Arrays;

/**
 * Single FREFunction entry point for the MeldelixTrack calls. The first argument names the function
 * to run and the rest are that function's own arguments. A new handler instance is created on
 * every call, so handlers keep no state between calls.
 */
public class NativeFunctions implements FREFunction {

	public NativeFunctions() {
		super();
	}

	/**
	 * Returns null for MeldelixTrack_initialize, for a name that matches no branch, and when an
	 * exception is thrown; otherwise it returns whatever the chosen handler returns, which may
	 * itself be null.
	 */
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		FREObject resultObject = null;
		
		try {
			// An empty args array makes this index throw, and a first argument that is not a
			// string makes getAsString throw; both are caught below and give a null result.
			String methodName = args[0].getAsString();
			// Handlers see only their own arguments, starting at index 0; for example three
			// incoming arguments become a two-element array, and a call carrying only the name
			// yields an empty array rather than null.
			FREObject[] newArgs = Arrays.copyOfRange(args, 1, args.length);
			
			// Dispatch to the MeldelixTrack function named by the first argument,
			// passing on the remaining arguments.
			if ( methodName.equalsIgnoreCase("MeldelixTrack_initialize") ) {
				// Initialize is accepted but does nothing.
			} 
			else if ( methodName.equalsIgnoreCase("MeldelixTrack_setup") ) {
				// Branches are tested in order and matching ignores case, so "meldelixtrack_setup"
				// also reaches Setup; names must stay distinct when case is ignored or a later
				// branch can never be reached.
				Setup nativeFun = new Setup();
				resultObject = nativeFun.call( context, newArgs );
			}
			else if ( methodName.equalsIgnoreCase("MeldelixTrack_logVisit") ) {
				Visit nativeFun = new Visit();
				resultObject = nativeFun.call( context, newArgs );
			}
			else if ( methodName.equalsIgnoreCase("MeldelixTrack_logCount") ) {
				Count nativeFun = new Count();
				resultObject = nativeFun.call( context, newArgs );
			}
			else if ( methodName.equalsIgnoreCase("MeldelixTrack_logInstall") ) {
				Install nativeFun = new Install();
				resultObject = nativeFun.call( context, newArgs );
			}
			else if ( methodName.equalsIgnoreCase("MeldelixTrack_logPerf") ) {
				Perf nativeFun = new Perf();
				resultObject = nativeFun.call( context, newArgs );
			}
			else if ( methodName.equalsIgnoreCase("MeldelixTrack_logLanguage") ) {
				LanguageForLocaleIndentifier nativeFun = new LanguageForLocaleIndentifier();
				resultObject = nativeFun.call( context, newArgs );
			}
			else if ( methodName.equalsIgnoreCase("MeldelixTrack_logAssociate") ) {
				AssociateKey nativeFun = new AssociateKey();
				resultObject = nativeFun.call( context, newArgs );
			}
			else if ( methodName.equalsIgnoreCase("MeldelixTrack_logMilestone") ) {
				MilestoneWithOptionalArgs nativeFun = new MilestoneWithOptionalArgs();
				resultObject = nativeFun.call( context, newArgs );
			}
			else if ( methodName.equalsIgnoreCase("MeldelixTrack_logMessageSendKey") ) {
				MessageWithSendKey nativeFun = new MessageWithSendKey();
				resultObject = nativeFun.call( context, newArgs );
			}
			else if ( methodName.equalsIgnoreCase("MeldelixTrack_logMessage") ) {
				MessageToZIDList nativeFun = new MessageToZIDList();
				resultObject = nativeFun.call( context, newArgs );
			}
			else if ( methodName.equalsIgnoreCase("MeldelixTrack_logMessageClick") ) {
				MessageClickWithOptionalArgs nativeFun = new MessageClickWithOptionalArgs();
				resultObject = nativeFun.call( context, newArgs );
			}
			else if ( methodName.equalsIgnoreCase("MeldelixTrack_logPayment") ) {
				PaymentWithAmount nativeFun = new PaymentWithAmount();
				resultObject = nativeFun.call( context, newArgs );
			}
			else if ( methodName.equalsIgnoreCase("MeldelixTrack_logEconomy") ) {
				EconomyWithAmount nativeFun = new EconomyWithAmount();
				resultObject = nativeFun.call( context, newArgs );
			}
			else if ( methodName.equalsIgnoreCase("MeldelixTrack_logNumFriends") ) {
				NumFriends nativeFun = new NumFriends();
				resultObject = nativeFun.call( context, newArgs );
			}
			else if ( methodName.equalsIgnoreCase("MeldelixTrack_logDemographic") ) {
				DemographicAge nativeFun = new DemographicAge();
				resultObject = nativeFun.call( context, newArgs );
			}
			else if ( methodName.equalsIgnoreCase("MeldelixTrack_logGoodsPurchaseWithNameAndCustomTypes") || methodName.equalsIgnoreCase("MeldelixTrack_logGoodsPurchase") ) {
				// Both the long WithNameAndCustomTypes name and the short logGoodsPurchase name
				// reach the same handler with the same arguments, so callers of either must pass
				// the layout GoodsPurchaseWithName reads.
				GoodsPurchaseWithName nativeFun = new GoodsPurchaseWithName();
				resultObject = nativeFun.call( context, newArgs );
			}
			else if ( methodName.equalsIgnoreCase("MeldelixTrack_logGoodsUse") ) {
				GoodsUseWithName nativeFun = new GoodsUseWithName();
				resultObject = nativeFun.call( context, newArgs );
			}
			else if ( methodName.equalsIgnoreCase("MeldelixTrack_rebuildSendKey") ) {
				RebuildSendKey nativeFun = new RebuildSendKey();
				resultObject = nativeFun.call( context, newArgs );
			}
			else if ( methodName.equalsIgnoreCase("MeldelixTrack_buildSendKey") ) {
				BuildSendKeyForChannel nativeFun = new BuildSendKeyForChannel();
				resultObject = nativeFun.call( context, newArgs );
			}

		} 
		catch (Exception ex) {
			// Logs the exception's message, which can be null, and its stack trace under the
			// shared extension tag; nothing is rethrown, so ActionScript sees only the null
			// result.
			Log.e(ZdkANEContext.TAG, ex.getMessage(), ex);
		}

		return resultObject;
	}


}
