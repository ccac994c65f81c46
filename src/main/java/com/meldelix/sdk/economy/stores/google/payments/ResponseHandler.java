package com.meldelix.sdk.economy.stores.google.payments;

import com.meldelix.sdk.economy.model.RealMoneyPurchase;

import java.util.function.Consumer;

/**
 * Hands Google Play's answers to the registered observer, on the observer's thread.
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

    static void checkBillingSupportedResponse(boolean supported) {
        deliver(observer -> observer.onBillingSupported(supported));
    }

    static void responseCodeReceived(BillingService.RequestPurchase request, BillingConstants.ResponseCode code) {
        deliver(observer -> observer.onRequestPurchaseResponse(request, code));
    }

    static void responseCodeReceived(BillingService.RestoreTransactions request, BillingConstants.ResponseCode code) {
        deliver(observer -> observer.onRestoreTransactionsResponse(request, code));
    }

    /** A purchase changed state: Google Play reports it paid, cancelled or refunded. */
    public static void purchaseResponse(BillingConstants.PurchaseState state, RealMoneyPurchase purchase) {
        deliver(observer -> observer.onPurchaseStateChange(state, purchase));
    }

    private static synchronized void deliver(final Consumer<PurchaseObserver> answer) {
        final PurchaseObserver observer = sObserver;
        if (observer != null) {
            observer.post(() -> answer.accept(observer));
        }
    }
}
