package com.meldelix.sdk.economy.stores.google.payments;

import com.meldelix.sdk.economy.model.RealMoneyPurchase;

/**
 * Hands Google Play's answers to the registered observer.
 */
public class ResponseHandler {
    private static PurchaseObserver sObserver;

    public static synchronized void register(PurchaseObserver observer) {
        sObserver = observer;
    }

    public static synchronized void unregister(PurchaseObserver observer) {
        if (sObserver == observer) {
            sObserver = null;
        }
    }

    static synchronized void checkBillingSupportedResponse(final boolean supported) {
        final PurchaseObserver observer = sObserver;
        if (observer != null) {
            observer.post(new Runnable() {
                public void run() {
                    observer.onBillingSupported(supported);
                }
            });
        }
    }

    static synchronized void responseCodeReceived(final BillingService.RequestPurchase request, final BillingConstants.ResponseCode code) {
        final PurchaseObserver observer = sObserver;
        if (observer != null) {
            observer.post(new Runnable() {
                public void run() {
                    observer.onRequestPurchaseResponse(request, code);
                }
            });
        }
    }

    static synchronized void responseCodeReceived(final BillingService.RestoreTransactions request, final BillingConstants.ResponseCode code) {
        final PurchaseObserver observer = sObserver;
        if (observer != null) {
            observer.post(new Runnable() {
                public void run() {
                    observer.onRestoreTransactionsResponse(request, code);
                }
            });
        }
    }

    /** A purchase changed state: Google Play reports it paid, cancelled or refunded. */
    public static synchronized void purchaseResponse(final BillingConstants.PurchaseState state, final RealMoneyPurchase purchase) {
        final PurchaseObserver observer = sObserver;
        if (observer != null) {
            observer.post(new Runnable() {
                public void run() {
                    observer.onPurchaseStateChange(state, purchase);
                }
            });
        }
    }
}
