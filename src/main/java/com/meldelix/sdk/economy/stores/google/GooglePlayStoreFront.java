/*
 * Connects the economy layer to the Google Play billing service. The constructor starts a worker
 * thread and registers with ResponseHandler a PurchaseObserver that is given a Handler on that
 * thread's looper. The observer's callbacks update the billing flag and turn purchase-state
 * changes and request responses into listener events. purchase() stores the item's sku and variant
 * code under a fresh random UUID and passes that UUID with the purchase request. A PURCHASED state
 * goes to createPurchase, while refunds and cancellations go through finishPurchase, which
 * confirms the notification before telling the listener.
 */
package com.meldelix.sdk.economy.stores.google;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;

import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.EconomyListener;
import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.stores.BaseStoreFront;
import com.meldelix.sdk.economy.stores.google.payments.BillingConstants;
import com.meldelix.sdk.economy.stores.google.payments.BillingService;
import com.meldelix.sdk.economy.stores.google.payments.PurchaseObserver;
import com.meldelix.sdk.economy.stores.google.payments.ResponseHandler;
import com.meldelix.sdk.economy.util.EconomyLog;
import com.meldelix.sdk.economy.util.EconomyTrackHelper;

import java.util.UUID;

public class GooglePlayStoreFront extends BaseStoreFront {
    /**
     * This preference file and the key below record that a restore once completed with RESULT_OK
     * on this device.
     */
    private static final String PREFERENCES_NAME = "MobileEconomy";
    private static final String DB_INITIALIZED = "db_initialized";
    private static final String LOG_TAG = GooglePlayStoreFront.class.getSimpleName();

    private BillingService mBillingService = new BillingService();
    private PurchaseObserver mPurchaseObserver;
    /**
     * Thread whose looper backs the observer's Handler; it is started in the constructor and quit
     * in onDestroy.
     */
    private HandlerThread mWorkerThread;

    public GooglePlayStoreFront(Context context, EconomyListener listener) {
        super(context, listener);

        mBillingService.setContext(context);

        mWorkerThread = new HandlerThread("WorkerThread");
        mWorkerThread.start();

        mPurchaseObserver = new PurchaseObserver(mContext, new Handler(mWorkerThread.getLooper())) {

            @Override
            public void onBillingSupported(boolean supported) {
                // Sets the flag that purchase() checks together with checkBillingSupported().
                mIsBillingSupported = supported;
            }

            @Override
            public void onPurchaseStateChange(BillingConstants.PurchaseState purchaseState, RealMoneyPurchase purchase) {
                if (purchase != null) {
                    EconomyLog.d(LOG_TAG, "onPurchaseStateChange with purchase state: " + purchaseState + " and signed data: " + purchase.getReceiptData());
                    switch (purchaseState) {
                        // Only PURCHASED creates a purchase. States outside these three cases are
                        // ignored, and a null purchase is ignored whatever its state.
                        case PURCHASED:
                            EconomyTrackHelper.logRealMoneyPurchaseSuccess();
                            createPurchase(purchase);
                            break;
                        // A refund only confirms the notification and reports the purchase
                        // finished; no cancel event is sent.
                        case REFUNDED:
                            finishPurchase(purchase);
                            break;
                        // A cancel confirms the notification first, so the listener sees
                        // onPurchaseFinished and then onPurchaseCancel for the same sku.
                        case CANCELED:
                            finishPurchase(purchase);
                            EconomyTrackHelper.logRealMoneyPurchaseCancelled();
                            mListener.onPurchaseCancel(purchase.getItemSku());
                            break;
                        default:
                            break;

                    }
                }
            }

            @Override
            public void onRequestPurchaseResponse(BillingService.RequestPurchase request, BillingConstants.ResponseCode responseCode) {
                if (request != null) {
                    String productId = request.getSku();
                    // Each failure code maps to one EconomyErrorCode. RESULT_OK and any unlisted
                    // code produce no callback here, so within this class a success is reported
                    // only through onPurchaseStateChange.
                    if (responseCode == BillingConstants.ResponseCode.RESULT_USER_CANCELED) {
                        listener.onPurchaseCancel(productId);
                    } else if (responseCode == BillingConstants.ResponseCode.RESULT_SERVICE_UNAVAILABLE) {
                        listener.onPurchaseError(productId, EconomyErrorCode.ServerCommunicationError, "Failed to purchase item:  Service unavailable");
                    } else if (responseCode == BillingConstants.ResponseCode.RESULT_BILLING_UNAVAILABLE) {
                        listener.onPurchaseError(productId, EconomyErrorCode.BillingNotSupported, "Failed to purchase item:  Billing not supported");
                    } else if (responseCode == BillingConstants.ResponseCode.RESULT_ITEM_UNAVAILABLE) {
                        listener.onPurchaseError(productId, EconomyErrorCode.InvalidItemSKU, "Failed to purchase item:  Item not available");
                    } else if (responseCode == BillingConstants.ResponseCode.RESULT_DEVELOPER_ERROR) {
                        listener.onPurchaseError(productId, EconomyErrorCode.DeveloperError, "Failed to purchase item:  Developer error");
                    } else if (responseCode == BillingConstants.ResponseCode.RESULT_ERROR) {
                        listener.onPurchaseError(productId, EconomyErrorCode.UnknownError, "Failed to purchase item:  Unknown error");
                    }
                }
            }

            @Override
            public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, BillingConstants.ResponseCode responseCode) {
                // Marks the device as restored in shared preferences before notifying, so later
                // restoreNonConsumablePurchases calls report initiated straight away.
                if (responseCode == BillingConstants.ResponseCode.RESULT_OK) {
                    EconomyLog.d(LOG_TAG, "onRestoreTransactionsResponse completed successfully");
                    SharedPreferences prefs = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean(DB_INITIALIZED, true);
                    edit.commit();
                    listener.onRestoreNonConsumablePurchasesInitiated();
                } else {
                    EconomyLog.d(LOG_TAG, "onRestoreTransactionsResponse completed with error: " + responseCode);
                    listener.onRestoreNonConsumablePurchasesError(EconomyErrorCode.FailedToRestore, "Restore failed with code: " + responseCode.toString());
                }
            }

        };

        ResponseHandler.register(mPurchaseObserver);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ResponseHandler.unregister(mPurchaseObserver);
        mPurchaseObserver = null;
        if (mBillingService != null) {
            mBillingService.unbind();
            mBillingService.onDestroy();
        }
        mBillingService = null;
        mPurchaseObserver = null;
        // Quitting ends the looper behind the observer's Handler, so messages posted to that
        // Handler afterwards are not handled.
        mWorkerThread.quit();
    }

    @Override
    public void purchase(Item itemData) {
        // Both the flag set by onBillingSupported and a fresh check through the billing service
        // must pass; otherwise a failure with code -1 is logged and BillingNotSupported is
        // reported.
        if (isBillingSupported() && mBillingService.checkBillingSupported()) {
            String uuid = UUID.randomUUID().toString();
            // The UUID record is stored before the request is sent, so it already exists when any
            // response for that purchase arrives.
            LocalStorage.getInstance().addItemPurchaseInfo(itemData.getSku(), itemData.getVariantCode(), uuid);
            mBillingService.requestPurchase(itemData.getSku(), uuid);
        } else {
            EconomyTrackHelper.logRealMoneyPurchaseFailure(-1);
            mListener.onPurchaseError(itemData == null ? null : itemData.getSku(), EconomyErrorCode.BillingNotSupported, "Billing is not supported");
        }
    }

    @Override
    public void finishPurchase(RealMoneyPurchase purchase) {
        EconomyTrackHelper.logRealMoneyPurchaseFinished();
        // Confirms only this purchase's notification, identified by its start id and notification
        // id, and then reports the purchase finished.
        mBillingService.confirmNotifications(purchase.getStartId(), new String[]{purchase.getNotificationId()});
        mListener.onPurchaseFinished(purchase);
    }

    @Override
    public void restoreNonConsumablePurchases() {
        // Stays false until onRestoreTransactionsResponse has once received RESULT_OK on this
        // device.
        boolean initialized = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getBoolean(DB_INITIALIZED, false);

        // Once a restore has completed on this device, report the restore as initiated right away.
        if (initialized) {
            EconomyTrackHelper.logRestoreNonConsumablesInitiated();
            mListener.onRestoreNonConsumablePurchasesInitiated();
        }


        // The inherited restore bookkeeping is reset and the request is sent even after the early
        // report above. An initialized device can therefore get
        // onRestoreNonConsumablePurchasesInitiated twice: once here and once when the service
        // answers RESULT_OK.
        mPendingRestoreItemSkus.clear();
        mRestoreWasSuccessful = true;
        mRestoreError = null;
        if (!mBillingService.restoreTransactions()) {
            EconomyTrackHelper.logRestoreNonConsumablesFailure(EconomyErrorCode.ServerCommunicationError.getErrorCode());
            mListener.onRestoreNonConsumablePurchasesError(EconomyErrorCode.ServerCommunicationError, "Could not connect to server");
        }
    }
}
