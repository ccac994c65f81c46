// Stand-in for the Amazon In-App Purchasing SDK v1 (a billing service, not to be had).
package com.amazon.inapp.purchasing;

import java.util.Set;

public class PurchaseUpdatesResponse {
    public enum PurchaseUpdatesRequestStatus {
        SUCCESSFUL, FAILED
    }

    private final String mUserId;
    private final PurchaseUpdatesRequestStatus mStatus;
    private final Set<Receipt> mReceipts;
    private final Offset mOffset;
    private final boolean mMore;

    public PurchaseUpdatesResponse(String userId, PurchaseUpdatesRequestStatus status, Set<Receipt> receipts,
            Offset offset, boolean more) {
        mUserId = userId;
        mStatus = status;
        mReceipts = receipts;
        mOffset = offset;
        mMore = more;
    }

    public String getUserId() {
        return mUserId;
    }

    public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
        return mStatus;
    }

    public Set<Receipt> getReceipts() {
        return mReceipts;
    }

    public Offset getOffset() {
        return mOffset;
    }

    public boolean isMore() {
        return mMore;
    }
}
