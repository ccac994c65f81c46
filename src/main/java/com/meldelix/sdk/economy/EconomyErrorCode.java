package com.meldelix.sdk.economy;

/**
 * What went wrong in an economy call. 0 is left for success, as callbacks report it.
 */
public enum EconomyErrorCode {
    UnknownError(1),
    ServerCommunicationError(2),
    ParseError(3),
    LocalStorageAccessError(4),
    PurchaseRejected(5),
    InvalidItemSKU(6),
    BillingNotSupported(7),
    DeveloperError(8),
    FailedToRestore(9),
    PrepareIncentiveError(10),
    ApplyIncentiveError(11),
    InsufficientFunds(12),
    TransactionRejected(13);

    private final int mErrorCode;

    EconomyErrorCode(int errorCode) {
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
