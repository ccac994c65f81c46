/*
 * Builds one virtual transaction record from account adjustments, commits it locally and sends
 * queued records to the server in batches. beginTransaction must run first, directly or through
 * the prepare, create or gift methods, because the add, check and commit calls all use its record.
 * A commit checks the player's local holdings, stores the record, applies its adjustments, queues
 * it and starts a send. The queue, the sending flag and the pause flag are static, so all
 * instances share them. At most one batch is in flight at a time, and a successful reply starts
 * the next send, so records queued in the meantime follow. The server's results update each stored
 * record, reach the primary listener, and may replace the player data before pending records are
 * replayed.
 */
package com.meldelix.sdk.economy;

import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.Price;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.economy.model.VirtualPurchase;
import com.meldelix.sdk.economy.remoteservice.RemoteRequestListener;
import com.meldelix.sdk.economy.remoteservice.RemoteService;
import com.meldelix.sdk.economy.util.DateUtils;
import com.meldelix.sdk.economy.util.EconomyLog;
import com.meldelix.sdk.economy.util.EconomyTrackHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A virtual transaction on the player's account. Its adjustments are collected, then committed:
 * the record is stored, applied to the local balances and inventory when they cover it, and
 * queued. The queue goes to the server as {"transactions": [...]}; the server answers each with
 * {"id", "status": "ok" | "warning" | "failed", "message"} and the player's data, and the game's
 * delegate hears the outcome.
 */
public class EconomyTransaction {
    private static final String LOG_TAG = EconomyTransaction.class.getSimpleName();

    /**
     * Guarded by synchronizing on the list itself; records leave it only after a successful reply
     * or a purge.
     */
    private static final List<TransactionRecord> sQueue = new ArrayList<TransactionRecord>();
    /**
     * Taken with compareAndSet so that only one batch is in flight; released after an encoding
     * failure, a success or an error.
     */
    private static final AtomicBoolean sSending = new AtomicBoolean(false);
    /**
     * Volatile so that a pause set on one thread is seen by the sender; it is checked only when a
     * send starts, so a batch already in flight still completes.
     */
    private static volatile boolean sPaused;

    private TransactionRecord mRecord;

    public EconomyTransaction() {
    }

    /** Throws IllegalArgumentException for a currency the game does not have. */
    public static void validateCurrencyCode(String currencyCode) {
        // Rejects a null code as well as any code the in-memory cache does not know.
        if (currencyCode == null || LocalStorage.getInstance().getInMemoryCache().getCurrency(currencyCode) == null) {
            throw new IllegalArgumentException("Unknown currency code " + currencyCode);
        }
    }

    /** Collects the item's adjustments (and the price's debit) for quantity items and commits. */
    public void createVirtualTransaction(Item item, Price price, int quantity, String transactionIdentifierData) {
        // The type comes from the item's stereotype and is logged before the record exists.
        EconomyTrackHelper.logVirtualTransactionInitiated(type(item));
        prepareVirtualTransaction(item, price, quantity, transactionIdentifierData);
        commitTransaction();
    }

    /** A gift: the price is debited here; the item goes to the receiver. */
    public void purchaseVirtualGift(Item item, Price price, int quantity, String transactionIdentifierData, int snid, long snuid) {
        EconomyTrackHelper.logVirtualTransactionInitiated(EconomyTrackHelper.VirtualTransactionType.GIFT);
        // Passes the receiver's snid and snuid with transfer set to true.
        beginTransaction(item, item.getStereotype().toReasonString(), transactionIdentifierData, snid, snuid, true);
        setPurchase(item, price, quantity);
        // Unlike prepareVirtualTransaction, the item's own adjustments are not added, so the
        // sender's account changes only by the price.
        debit(price, quantity);
        commitTransaction();
    }

    /** Collects the adjustments without storing anything. */
    public void prepareVirtualTransaction(Item item, Price price, int quantity, String transactionIdentifierData) {
        beginTransaction(item, item.getStereotype().toReasonString(), transactionIdentifierData, 0, 0, false);
        setPurchase(item, price, quantity);
        // Each adjustment is scaled by quantity; for example, an item granting 5 of a currency
        // bought 3 times adds a grant of 15.
        for (AccountAdjustmentRecord adjustment : item.getAllAdjustments()) {
            add(adjustment.getType(), adjustment.getCode(), adjustment.getAmount() * quantity);
        }
        debit(price, quantity);
    }

    public void beginTransaction(Item item, String context, String transactionIdentifierData, int snid, long snuid, boolean transfer) {
        // Each call makes a new record with a fresh UUID, status PENDING and the current time,
        // which discards any adjustments added before.
        mRecord = new TransactionRecord(UUID.randomUUID().toString(), new Date(), TransactionRecord.Status.PENDING, null,
                context, transactionIdentifierData, snid, snuid, transfer, null);
    }

    public String getTransactionIdentifier() {
        return mRecord.getTransactionIdentifier();
    }

    public void grantVirtualCurrency(String currencyCode, long amount) {
        validateCurrencyCode(currencyCode);
        add(AccountAdjustmentRecord.Type.GRANT_CURRENCY, currencyCode, amount);
    }

    public void reduceVirtualCurrency(String currencyCode, long amount) {
        validateCurrencyCode(currencyCode);
        add(AccountAdjustmentRecord.Type.REDUCE_CURRENCY, currencyCode, amount);
    }

    public void grantGood(String goodCode, int quantity) {
        add(AccountAdjustmentRecord.Type.GRANT_GOOD, goodCode, quantity);
    }

    public void removeGood(String goodCode, int quantity) {
        add(AccountAdjustmentRecord.Type.REMOVE_GOOD, goodCode, quantity);
    }

    /** True when the player's balances and inventory cover what the transaction takes. */
    public boolean checkBalance() {
        Map<String, Long> net = new HashMap<String, Long>();
        for (AccountAdjustmentRecord adjustment : mRecord.getAdjustmentRecords()) {
            // The prefix keeps a currency and a good with the same code apart, for example
            // "c:gold" versus "g:gold".
            String key = (adjustment.isCurrencyAdjustment() ? "c:" : "g:") + adjustment.getCode();
            Long sum = net.get(key);
            // Sums the signed amounts per key, so a grant and a reduction of the same code in one
            // transaction offset each other.
            net.put(key, (sum == null ? 0 : sum) + adjustment.getAmountPlusOrMinus());
        }
        for (Map.Entry<String, Long> entry : net.entrySet()) {
            String code = entry.getKey().substring(2);
            long held = entry.getKey().startsWith("c:") ? LocalStorage.getInstance().getInMemoryCache().getBalance(code)
                    : LocalStorage.getInstance().getInMemoryCache().getGoodQuantity(code);
            // Fails when the holding plus the net change would go negative; for example, a balance
            // of 15 with a net change of -20 gives -5, so the check fails.
            if (held + entry.getValue() < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stores the transaction and applies it locally, then sends it; when the player cannot pay,
     * the delegate hears that it failed and nothing changes.
     */
    public void commitTransaction() {
        // The manager is told about the commit before the balance check, so this also happens for
        // a commit that fails here.
        EconomyTransactionManager.getInstance().transactionCommitted(getTransactionIdentifier());
        if (!checkBalance()) {
            EconomyTrackHelper.logVirtualTransactionInsufficientFunds();
            // A failed check stores, applies and queues nothing; the FINISHED status is set only
            // on the record in memory.
            mRecord.setStatus(TransactionRecord.Status.FINISHED);
            EconomyManager.getSharedManager().getPrimaryListener().onTransactionFailed(mRecord,
                    EconomyErrorCode.InsufficientFunds, "Insufficient funds for transaction " + getTransactionIdentifier());
            return;
        }
        // The record is stored as PENDING before its adjustments change local data, so
        // applyTransactionsLocally can find it and replay it later.
        LocalStorage.getInstance().addTransactionRecord(mRecord);
        for (AccountAdjustmentRecord adjustment : mRecord.getAdjustmentRecords()) {
            LocalStorage.getInstance().processAccountAdjustment(adjustment);
        }
        // If sending is paused or a batch is already in flight, the send returns at once and the
        // record waits in the queue.
        addTransactionToQueue(mRecord);
        sendTransactionsToServer();
    }

    /** Applies the transactions the server has not accepted yet over its latest balances. */
    public static void applyTransactionsLocally() {
        for (TransactionRecord record : LocalStorage.getInstance().getAllTransactionRecords(TransactionRecord.Status.PENDING)) {
            // Real-money purchases are skipped; only virtual records are replayed.
            if (!record.isRealPurchase()) {
                for (AccountAdjustmentRecord adjustment : record.getAdjustmentRecords()) {
                    LocalStorage.getInstance().processAccountAdjustment(adjustment);
                }
            }
        }
    }

    public static void addTransactionToQueue(TransactionRecord record) {
        synchronized (sQueue) {
            // A record whose identifier is already queued is not added a second time.
            for (TransactionRecord queued : sQueue) {
                if (queued.getTransactionIdentifier().equals(record.getTransactionIdentifier())) {
                    return;
                }
            }
            sQueue.add(record);
        }
    }

    public static void purgeTransactionsFromQueue() {
        synchronized (sQueue) {
            // Clears only the in-memory queue; stored records keep their status.
            sQueue.clear();
        }
    }

    public static void pauseSendingTransactions() {
        sPaused = true;
    }

    public static void unpauseSendingTransactions() {
        // Unpausing tries a send at once, so records queued during the pause go out.
        sPaused = false;
        sendTransactionsToServer();
    }

    public static boolean isSendingTransactionToServer() {
        return sSending.get();
    }

    /** Sends the queued transactions, unless paused or already sending. */
    public static void sendTransactionsToServer() {
        final List<TransactionRecord> batch;
        synchronized (sQueue) {
            // The pause and empty checks come before compareAndSet, so the flag is taken only when
            // there is something to send.
            if (sPaused || sQueue.isEmpty() || !sSending.compareAndSet(false, true)) {
                return;
            }
            // A snapshot taken under the lock; records queued after this point wait for the next
            // round.
            batch = new ArrayList<TransactionRecord>(sQueue);
        }
        JSONObject parameters = new JSONObject();
        try {
            JSONArray transactions = new JSONArray();
            for (TransactionRecord record : batch) {
                transactions.put(toServerJson(record));
            }
            parameters.put("transactions", transactions);
        } catch (JSONException e) {
            EconomyLog.e(LOG_TAG, "Could not encode transactions", e);
            // On an encoding failure the flag is released and the whole batch stays queued.
            sSending.set(false);
            return;
        }
        RemoteService.getInstance().commitTransactions(parameters, new RemoteRequestListener() {
            @Override
            public void onSuccess(JSONObject jsonResponse) {
                synchronized (sQueue) {
                    // Removes only this batch's records; records queued during the request stay.
                    sQueue.removeAll(batch);
                }
                JSONArray results = jsonResponse.optJSONArray("results");
                JSONObject player = jsonResponse.optJSONObject("player");
                for (TransactionRecord record : batch) {
                    JSONObject result = find(results, record.getTransactionIdentifier());
                    // A record with no matching result, or a result without a status, counts as
                    // "ok".
                    String status = result == null ? "ok" : result.optString("status", "ok");
                    // Every record in the batch gets the same response-wide digest, which is null
                    // when the response has none.
                    record.setEconomyDigest(jsonResponse.optString("economy_digest", null));
                    LocalStorage.getInstance().updateTransactionEconomyDigest(record.getTransactionIdentifier(), record.getEconomyDigest());
                    // "failed" maps to FINISHED, while "ok" and "warning" both map to PROCESSED.
                    record.setStatus(status.equals("failed") ? TransactionRecord.Status.FINISHED : TransactionRecord.Status.PROCESSED);
                    LocalStorage.getInstance().updateTransactionStatus(record.getTransactionIdentifier(), record.getStatus());
                    EconomyListener listener = EconomyManager.getSharedManager().getPrimaryListener();
                    if (status.equals("failed")) {
                        EconomyTrackHelper.logVirtualTransactionFailure(EconomyErrorCode.TransactionRejected.getErrorCode());
                        // result is not null here, because "failed" can only come from a matching
                        // result.
                        listener.onTransactionFailed(record, EconomyErrorCode.TransactionRejected, result.optString("message"));
                    } else if (status.equals("warning")) {
                        EconomyTrackHelper.logVirtualTransactionWarning(0);
                        listener.onTransactionWarning(record);
                    } else {
                        EconomyTrackHelper.logVirtualTransactionSuccess();
                        listener.onTransactionFinished(record);
                    }
                }
                // Pending records are replayed only when setPlayerData reports true for the new
                // player data.
                if (player != null && LocalStorage.getInstance().setPlayerData(player)) {
                    applyTransactionsLocally();
                }
                // The flag is released before the next send so that call can take it and continue
                // with the records still queued.
                sSending.set(false);
                sendTransactionsToServer();
            }

            @Override
            public void onError(int errorCode, String errors, JSONObject jsonError) {
                EconomyLog.e(LOG_TAG, "Could not send transactions: " + errorCode + " " + errors);
                // After an error the batch stays queued, and the next commit or unpause sends it
                // again.
                sSending.set(false);
            }
        });
    }

    private static JSONObject find(JSONArray results, String id) {
        // Null results, or no entry with a matching "id", yield null.
        for (int i = 0; results != null && i < results.length(); i++) {
            JSONObject result = results.optJSONObject(i);
            if (result != null && id.equals(result.optString("id"))) {
                return result;
            }
        }
        return null;
    }

    private static JSONObject toServerJson(TransactionRecord record) throws JSONException {
        JSONArray adjustments = new JSONArray();
        for (AccountAdjustmentRecord adjustment : record.getAdjustmentRecords()) {
            adjustments.put(new JSONObject().put("type", adjustment.getType().name()).put("code", adjustment.getCode())
                    .put("amount", adjustment.getAmount()));
        }
        // One entry per record, with the date in ISO 8601, the receiver fields, the adjustments
        // and, when present, the purchase.
        JSONObject json = new JSONObject().put("id", record.getTransactionIdentifier())
                .put("date", DateUtils.dateToISO8601(record.getDate())).put("reason", record.getReason())
                .put("checkpoint", record.getCheckpoint()).put("transfer", record.isTransfer())
                .put("receiver_snid", record.getReceiverSnid()).put("receiver_zid", record.getReceiverZid())
                .put("adjustments", adjustments);
        if (record.getPurchase() != null) {
            json.put("purchase", record.getPurchase().toJsonObject());
        }
        return json;
    }

    private void setPurchase(Item item, Price price, int quantity) {
        VirtualPurchase purchase = new VirtualPurchase(item, price, quantity);
        purchase.setTransactionIdentifier(getTransactionIdentifier());
        mRecord.setPurchase(purchase);
    }

    private void debit(Price price, int quantity) {
        if (price != null && price.getPriceAsDouble() > 0) {
            // A null or zero price adds nothing; otherwise the total is rounded, for example 2.5 ×
            // 3 = 7.5, which rounds to 8.
            add(AccountAdjustmentRecord.Type.REDUCE_CURRENCY, price.getCurrencyCode(), Math.round(price.getPriceAsDouble() * quantity));
        }
    }

    private void add(AccountAdjustmentRecord.Type type, String code, long amount) {
        mRecord.addAdjustment(new AccountAdjustmentRecord(type, code, amount));
    }

    private static EconomyTrackHelper.VirtualTransactionType type(Item item) {
        switch (item.getStereotype()) {
            case REWARD:
                return EconomyTrackHelper.VirtualTransactionType.REWARD;
            case SPEND:
                return EconomyTrackHelper.VirtualTransactionType.SPEND;
            case EXCHANGE:
                return EconomyTrackHelper.VirtualTransactionType.EXCHANGE;
            default:
                // Any stereotype other than REWARD, SPEND or EXCHANGE is tracked as a purchase.
                return EconomyTrackHelper.VirtualTransactionType.PURCHASE;
        }
    }
}
