/*
 * Builds each billing request as a Bundle, sends it with MarketBillingService.sendBillingRequest,
 * and turns the answer's RESPONSE_CODE into a ResponseCode that is passed to ResponseHandler,
 * which posts it to the registered observer. setContext must be called before any request, since
 * every request reads the package name from the context, and onDestroy clears it. Most boolean
 * results tell only whether an answer came back; for billing support the result tells whether it
 * was RESULT_OK.
 */
package com.meldelix.sdk.economy.stores.google.payments;

import android.content.Context;
import android.os.Bundle;

import com.android.vending.billing.MarketBillingService;

/**
 * Sends the game's billing requests to Google Play's billing service and hands each answer's
 * response code to ResponseHandler; purchases' state changes reach ResponseHandler from the
 * service.
 */
public class BillingService {
    private Context mContext;

    /** A purchase request for a SKU. */
    public static class RequestPurchase {
        private final String mSku;

        RequestPurchase(String sku) {
            mSku = sku;
        }

        public String getSku() {
            return mSku;
        }
    }

    /** A request for the purchases made earlier. */
    public static class RestoreTransactions {
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public boolean checkBillingSupported() {
        Bundle answer = MarketBillingService.sendBillingRequest(mContext, request("CHECK_BILLING_SUPPORTED"));
        // A missing answer maps to RESULT_SERVICE_UNAVAILABLE and so reports unsupported; the
        // observer hears the same result that is returned.
        boolean supported = code(answer) == BillingConstants.ResponseCode.RESULT_OK;
        ResponseHandler.checkBillingSupportedResponse(supported);
        return supported;
    }

    public boolean requestPurchase(String sku, String developerPayload) {
        Bundle request = request("REQUEST_PURCHASE");
        request.putString("ITEM_ID", sku);
        request.putString("DEVELOPER_PAYLOAD", developerPayload);
        Bundle answer = MarketBillingService.sendBillingRequest(mContext, request);
        // The response code is delivered even when no answer came back, as
        // RESULT_SERVICE_UNAVAILABLE, while the return value is then false.
        ResponseHandler.responseCodeReceived(new RequestPurchase(sku), code(answer));
        return answer != null;
    }

    public boolean restoreTransactions() {
        Bundle answer = MarketBillingService.sendBillingRequest(mContext, request("RESTORE_TRANSACTIONS"));
        // Unlike a purchase, a restore with no answer reaches no observer; only the false result
        // reports it.
        if (answer == null) {
            return false;
        }
        ResponseHandler.responseCodeReceived(new RestoreTransactions(), code(answer));
        return true;
    }

    /**
     * startId is not sent; only the notification ids go into the request.
     */
    public boolean confirmNotifications(int startId, String[] notifyIds) {
        Bundle request = request("CONFIRM_NOTIFICATIONS");
        request.putStringArray("NOTIFY_IDS", notifyIds);
        return MarketBillingService.sendBillingRequest(mContext, request) != null;
    }

    public void unbind() {
    }

    public void onDestroy() {
        mContext = null;
    }

    private Bundle request(String method) {
        Bundle request = new Bundle();
        request.putString("BILLING_REQUEST", method);
        // Every request names API version 2 and the app's own package.
        request.putInt("API_VERSION", 2);
        request.putString("PACKAGE_NAME", mContext.getPackageName());
        return request;
    }

    private static BillingConstants.ResponseCode code(Bundle answer) {
        // The code is used as an index into ResponseCode, so 1 gives RESULT_USER_CANCELED; a
        // negative or too-large code falls back to RESULT_ERROR, and a null answer counts as
        // RESULT_SERVICE_UNAVAILABLE, ordinal 2.
        int code = answer == null ? BillingConstants.ResponseCode.RESULT_SERVICE_UNAVAILABLE.ordinal() : answer.getInt("RESPONSE_CODE");
        BillingConstants.ResponseCode[] codes = BillingConstants.ResponseCode.values();
        return code >= 0 && code < codes.length ? codes[code] : BillingConstants.ResponseCode.RESULT_ERROR;
    }
}
