// Stand-in for the Amazon In-App Purchasing SDK v1 (a billing service, not to be had).
package com.amazon.inapp.purchasing;

public class Receipt {
    private final String mSku;
    private final String mPurchaseToken;

    public Receipt(String sku, String purchaseToken) {
        mSku = sku;
        mPurchaseToken = purchaseToken;
    }

    public String getSku() {
        return mSku;
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }
}
