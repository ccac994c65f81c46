/*
 * Record of one transaction. Identifier, date, reason, checkpoint and receiver fields are fixed at
 * construction. Status, purchase and economy digest can be replaced later through setters, and
 * adjustments can only be appended. toJsonObject writes everything, with the date as ISO 8601
 * text, the status by enum name and the purchase and adjustments as nested JSON.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;
import com.meldelix.sdk.economy.model.json.JsonSerializingHelper;
import com.meldelix.sdk.economy.util.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One transaction on the player's account: its adjustments, the purchase it was for (if any), why
 * and where it happened, whom it went to for a transfer, and how far it has got.
 */
public class TransactionRecord implements JsonSerializable, JsonSerializingConstants {
    public enum Status {
        /** Applied locally, not yet accepted by the server. */
        PENDING,
        /** Accepted by the server. */
        PROCESSED,
        /** Done with: a real-money purchase the game has handled, or a refused transaction. */
        FINISHED
    }

    private final String mTransactionIdentifier;
    private final Date mDate;
    /**
     * Must be non-null by the time toJsonObject runs, since it calls name() on it.
     */
    private Status mStatus;
    private Purchase mPurchase;
    /**
     * Append-only through addAdjustment; getAdjustmentRecords returns this list itself.
     */
    private final List<AccountAdjustmentRecord> mAdjustments = new ArrayList<AccountAdjustmentRecord>();
    private final String mReason;
    private final String mCheckpoint;
    private final int mReceiverSnid;
    private final long mReceiverZid;
    private final boolean mTransfer;
    private String mEconomyDigest;

    public TransactionRecord(String transactionIdentifier, Date date, Status status, Purchase purchase, String reason,
            String checkpoint, int receiverSnid, long receiverZid, boolean transfer, String economyDigest) {
        mTransactionIdentifier = transactionIdentifier;
        mDate = date;
        mStatus = status;
        mPurchase = purchase;
        mReason = reason;
        mCheckpoint = checkpoint;
        mReceiverSnid = receiverSnid;
        mReceiverZid = receiverZid;
        mTransfer = transfer;
        mEconomyDigest = economyDigest;
    }

    public String getTransactionIdentifier() {
        return mTransactionIdentifier;
    }

    public Date getDate() {
        return mDate;
    }

    public Status getStatus() {
        return mStatus;
    }

    public void setStatus(Status status) {
        mStatus = status;
    }

    public Purchase getPurchase() {
        return mPurchase;
    }

    public void setPurchase(Purchase purchase) {
        mPurchase = purchase;
    }

    /**
     * True only when the purchase is a RealMoneyPurchase or a subclass of it; a null purchase
     * gives false.
     */
    public boolean isRealPurchase() {
        return mPurchase instanceof RealMoneyPurchase;
    }

    public List<AccountAdjustmentRecord> getAdjustmentRecords() {
        return mAdjustments;
    }

    public void addAdjustment(AccountAdjustmentRecord adjustment) {
        mAdjustments.add(adjustment);
    }

    public String getReason() {
        return mReason;
    }

    public String getCheckpoint() {
        return mCheckpoint;
    }

    public int getReceiverSnid() {
        return mReceiverSnid;
    }

    public long getReceiverZid() {
        return mReceiverZid;
    }

    public boolean isTransfer() {
        return mTransfer;
    }

    public String getEconomyDigest() {
        return mEconomyDigest;
    }

    public void setEconomyDigest(String economyDigest) {
        mEconomyDigest = economyDigest;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        // A null purchase is put as null, so its key is dropped. receiverSnid, receiverZid and
        // transfer are primitives and always written. A null reason, checkpoint or digest drops
        // its key.
        return new JSONObject().put("class", getClass().getName()).put("transactionIdentifier", mTransactionIdentifier)
                .put("date", DateUtils.dateToISO8601(mDate)).put("status", mStatus.name())
                .put("purchase", mPurchase == null ? null : mPurchase.toJsonObject())
                .put("adjustments", JsonSerializingHelper.adjustmentsToJsonArray(mAdjustments)).put("reason", mReason)
                .put("checkpoint", mCheckpoint).put("receiverSnid", mReceiverSnid).put("receiverZid", mReceiverZid)
                .put("transfer", mTransfer).put("economyDigest", mEconomyDigest);
    }

    @Override
    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }
}
