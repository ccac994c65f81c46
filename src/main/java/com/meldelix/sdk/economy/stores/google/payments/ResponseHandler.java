/*
 * Keeps one registered observer in a static field and turns each billing answer into a Runnable
 * that calls the matching observer method. deliver fixes the observer at delivery time and posts
 * the Runnable to that observer's handler; when none is registered the answer is dropped. register
 * replaces any earlier observer, and unregister clears it only if that same observer is still
 * registered, so a late unregister cannot remove a newer one.
 */
package com.meldelix.sdk.economy.stores.google.payments;

import com.meldelix.sdk.economy.model.RealMoneyPurchase;

/**
 * Hands Google Play's answers to the registered observer, on the observer's thread.
 */
public class ResponseHandler {
    private static PurchaseObserver sObserver;

    /** An answer, run on the thread of the observer it is handed to. */
    private abstract static class Answer implements Runnable {
        /**
         * Set in deliver before posting, so the Runnable calls that observer even if another
         * registers before it runs.
         */
        PurchaseObserver mObserver;
    }

    public static synchronized void register(PurchaseObserver observer) {
        sObserver = observer;
    }

    public static synchronized void unregister(PurchaseObserver observer) {
        if (sObserver == observer) {
            sObserver = null;
        }
    }

    static void checkBillingSupportedResponse(final boolean supported) {
        deliver(new Answer() {
            public void run() {
                mObserver.onBillingSupported(supported);
            }
        });
    }

    static void responseCodeReceived(final BillingService.RequestPurchase request, final BillingConstants.ResponseCode code) {
        deliver(new Answer() {
            public void run() {
                mObserver.onRequestPurchaseResponse(request, code);
            }
        });
    }

    static void responseCodeReceived(final BillingService.RestoreTransactions request, final BillingConstants.ResponseCode code) {
        deliver(new Answer() {
            public void run() {
                mObserver.onRestoreTransactionsResponse(request, code);
            }
        });
    }

    /** A purchase changed state: Google Play reports it paid, cancelled or refunded. */
    public static void purchaseResponse(final BillingConstants.PurchaseState state, final RealMoneyPurchase purchase) {
        deliver(new Answer() {
            public void run() {
                mObserver.onPurchaseStateChange(state, purchase);
            }
        });
    }

    /**
     * Synchronized together with register and unregister, so the observer read here is never
     * half-changed.
     */
    private static synchronized void deliver(Answer answer) {
        answer.mObserver = sObserver;
        if (answer.mObserver != null) {
            answer.mObserver.post(answer);
        }
    }
}
