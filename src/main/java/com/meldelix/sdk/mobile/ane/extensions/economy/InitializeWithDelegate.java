/*
 * Initializes the shared EconomyManager with the current activity and a listener that turns every
 * economy event into JSON for one ActionScript callback. Each listener method calls send with an
 * event name, an optional key and value, and an optional error code. send builds the object and
 * calls Utilities.callCallback, and json converts transaction and purchase models first. All seven
 * arguments are read before initialize runs, so any bad argument stops initialization.
 */
package com.meldelix.sdk.mobile.ane.extensions.economy;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.EconomyListener;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.model.Purchase;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.mobile.ane.Utilities;
import com.meldelix.sdk.mobile.ane.extensions.ZdkANEContext;

import org.json.JSONObject;

/**
 * economy_initializeWithDelegate(delegateCbId, featureMode, applicationVersion, gameId, gameSkuId,
 * installationSource, receiptKey): initializes the economy. Each delegate event reaches the
 * delegate's callback id as {"event": name, ...}, with the error's code as status for the error
 * events. A purchase to handle is sent as "handlePurchase" with the purchase; the game finishes it
 * with economy_finishPurchase.
 */
public class InitializeWithDelegate implements FREFunction {
	@Override
	public FREObject call(final FREContext context, FREObject[] args) {
		try {
			// This is final so the anonymous listener can capture it, and every event goes to this
			// one callback id.
			final String delegateCbId = args[0].getAsString();
			// The FREContext supplies the Android activity that the manager is initialized with.
			EconomyManager.getSharedManager().initialize(context.getActivity(), new EconomyListener() {
				@Override
				public void onTransactionFailed(TransactionRecord transaction, EconomyErrorCode errorCode, String errorMessage) {
					send("onTransactionFailed", "transaction", json(transaction), errorCode, errorMessage);
				}

				@Override
				public void onTransactionWarning(TransactionRecord transaction) {
					send("onTransactionWarning", "transaction", json(transaction), null, "");
				}

				@Override
				public void onTransactionFinished(TransactionRecord transaction) {
					send("onTransactionFinished", "transaction", json(transaction), null, "");
				}

				@Override
				public void onRestoreNonConsumablePurchasesError(EconomyErrorCode errorCode, String errorMessage) {
					// With no key, only the event name goes into the data, e.g.
					// {"event":"onRestoreNonConsumablePurchasesError"}, with the error's code as
					// the status.
					send("onRestoreNonConsumablePurchasesError", null, null, errorCode, errorMessage);
				}

				@Override
				public void onRestoreNonConsumablePurchasesInitiated() {
					send("onRestoreNonConsumablePurchasesInitiated", null, null, null, "");
				}

				@Override
				public void onPurchaseError(String itemSku, EconomyErrorCode errorCode, String errorMessage) {
					send("onPurchaseError", "itemSku", itemSku, errorCode, errorMessage);
				}

				@Override
				public void onPurchaseCancel(String itemSku) {
					send("onPurchaseCancel", "itemSku", itemSku, null, "");
				}

				@Override
				public void onPurchaseWarning(String itemSku) {
					send("onPurchaseWarning", "itemSku", itemSku, null, "");
				}

				@Override
				public boolean handlePurchase(RealMoneyPurchase purchase) {
					send("handlePurchase", "purchase", json(purchase), null, "");
					// Returns false on every call, after the purchase has been posted to the
					// delegate as JSON.
					return false;
				}

				@Override
				public void onPurchaseFinished(Purchase purchase) {
					send("onPurchaseFinished", "purchase", json(purchase), null, "");
				}

				@Override
				public void onSyncTimeout() {
					send("onSyncTimeout", null, null, null, "");
				}

				@Override
				public void onSync(boolean didFullSync) {
					// The flag is stored as a JSON boolean, e.g.
					// {"event":"onSync","didFullSync":true}.
					send("onSync", "didFullSync", didFullSync, null, "");
				}

				// Any model that is not a TransactionRecord is cast to Purchase. A failed
				// conversion is logged and returns null, and because JSONObject.put with a null
				// value drops the key, the event is then sent without it.
				private JSONObject json(Object model) {
					try {
						return model instanceof TransactionRecord ? ((TransactionRecord) model).toJsonObject() : ((Purchase) model).toJsonObject();
					} catch (Exception e) {
						Log.e(ZdkANEContext.TAG, e.getMessage(), e);
						return null;
					}
				}

				// For onPurchaseCancel("sku1") this builds
				// {"event":"onPurchaseCancel","itemSku":"sku1"} with status 0 and message "".
				// Delivery errors are logged, so exceptions from delivery do not propagate into
				// the SDK.
				private void send(String event, String key, Object value, EconomyErrorCode errorCode, String message) {
					try {
						JSONObject data = new JSONObject().put("event", event);
						if (key != null) {
							data.put(key, value);
						}
						Utilities.callCallback(context, delegateCbId, data, errorCode == null ? 0 : errorCode.getErrorCode(), message);
					} catch (Exception e) {
						Log.e(ZdkANEContext.TAG, e.getMessage(), e);
					}
				}
			}, EconomyManager.FeatureMode.valueOf(args[1].getAsString()), args[2].getAsString(), args[3].getAsInt(),
					args[4].getAsInt(), EconomyManager.InstallationSource.valueOf(args[5].getAsString()),
					args[6] == null ? null : args[6].getAsString());
		} catch (Exception e) {
			// A FeatureMode or InstallationSource name that matches no constant makes valueOf
			// throw IllegalArgumentException. That lands here before initialize is called, and the
			// failure is only logged.
			Log.e(ZdkANEContext.TAG, e.getMessage(), e);
		}
		return null;
	}
}
