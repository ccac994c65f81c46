// Stand-in for Google Play's in-app billing service (v2; a billing service, not to be had). It
// answers every request at once and never takes payment: billing is supported, a purchase request
// ends with the player cancelling, and a restore finds nothing.
package com.android.vending.billing;

import android.content.Context;
import android.os.Bundle;

public class MarketBillingService {
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_DEVELOPER_ERROR = 5;

    /** The service's one call: a request Bundle in, an answer Bundle with RESPONSE_CODE out. */
    public static Bundle sendBillingRequest(Context context, Bundle request) {
        Bundle answer = new Bundle();
        String method = request.getString("BILLING_REQUEST");
        if ("REQUEST_PURCHASE".equals(method)) {
            answer.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
        } else if ("CHECK_BILLING_SUPPORTED".equals(method) || "RESTORE_TRANSACTIONS".equals(method)
                || "CONFIRM_NOTIFICATIONS".equals(method)) {
            answer.putInt("RESPONSE_CODE", RESULT_OK);
        } else {
            answer.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
        }
        return answer;
    }
}
