// Stand-in for the Amazon In-App Purchasing SDK v1 (a billing service, not to be had).
// It never takes payment: the player's id is known, a purchase request fails, and a restore finds
// no receipts. Answers reach the registered observer on the main thread.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.UUID;

public class PurchasingManager {
    public static final String USER_ID = "amazon-stand-in-user";
    private static BasePurchasingObserver sObserver;

    public static void registerObserver(BasePurchasingObserver observer) {
        sObserver = observer;
    }

    public static String initiateGetUserIdRequest() {
        String requestId = UUID.randomUUID().toString();
        answer(new Runnable() {
            public void run() {
                sObserver.onGetUserIdResponse(new GetUserIdResponse(GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, USER_ID));
            }
        });
        return requestId;
    }

    public static String initiatePurchaseRequest(final String sku) {
        final String requestId = UUID.randomUUID().toString();
        answer(new Runnable() {
            public void run() {
                sObserver.onPurchaseResponse(new PurchaseResponse(requestId, USER_ID,
                        PurchaseResponse.PurchaseRequestStatus.FAILED, new Receipt(sku, null)));
            }
        });
        return requestId;
    }

    public static String initiatePurchaseUpdatesRequest(final Offset offset) {
        final String requestId = UUID.randomUUID().toString();
        answer(new Runnable() {
            public void run() {
                sObserver.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(USER_ID,
                        PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, new HashSet<Receipt>(), offset, false));
            }
        });
        return requestId;
    }

    private static void answer(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
