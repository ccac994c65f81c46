/*
 * Declares the callbacks the billing code calls with Google Play's answers; ResponseHandler posts
 * each one through post, so subclasses run on the thread of the Handler given here.
 */
package com.meldelix.sdk.economy.stores.google.payments;

import android.content.Context;
import android.os.Handler;

import com.meldelix.sdk.economy.model.RealMoneyPurchase;

/**
 * Hears Google Play's answers, on the handler's thread.
 */
public abstract class PurchaseObserver {
    private final Handler mHandler;

    /**
     * The context is not kept; only the handler is.
     */
    public PurchaseObserver(Context context, Handler handler) {
        mHandler = handler;
    }

    public abstract void onBillingSupported(boolean supported);

    public abstract void onPurchaseStateChange(BillingConstants.PurchaseState purchaseState, RealMoneyPurchase purchase);

    public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, BillingConstants.ResponseCode responseCode);

    public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, BillingConstants.ResponseCode responseCode);

    /**
     * Package-private, so only code in this package can post through it.
     */
    void post(Runnable runnable) {
        mHandler.post(runnable);
    }
}
