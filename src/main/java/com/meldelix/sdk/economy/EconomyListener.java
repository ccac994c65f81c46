package com.meldelix.sdk.economy;

import com.meldelix.sdk.economy.model.Purchase;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.model.TransactionRecord;

/**
 * The game's delegate: it hears how transactions, purchases, restores and syncs end.
 */
public interface EconomyListener {
    void onTransactionFailed(TransactionRecord transaction, EconomyErrorCode errorCode, String errorMessage);

    void onTransactionWarning(TransactionRecord transaction);

    void onTransactionFinished(TransactionRecord transaction);

    void onRestoreNonConsumablePurchasesError(EconomyErrorCode errorCode, String errorMessage);

    void onRestoreNonConsumablePurchasesInitiated();

    void onPurchaseError(String itemSku, EconomyErrorCode errorCode, String errorMessage);

    void onPurchaseCancel(String itemSku);

    void onPurchaseWarning(String itemSku);

    /** True when the game has credited the purchase and it may be finished at once. */
    boolean handlePurchase(RealMoneyPurchase purchase);

    void onPurchaseFinished(Purchase purchase);

    void onSyncTimeout();

    void onSync(boolean didFullSync);
}
