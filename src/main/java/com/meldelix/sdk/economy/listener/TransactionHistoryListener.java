/*
 * Receives a transaction history request's result: the records on success, or an error code with
 * message.
 */
package com.meldelix.sdk.economy.listener;

import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.model.TransactionRecord;

import java.util.List;

public interface TransactionHistoryListener {
    void onSuccess(List<TransactionRecord> transactions);

    void onError(EconomyErrorCode errorCode, String errorMessage);
}
