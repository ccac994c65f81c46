/*
 * Base for the real-money stores: a subclass starts purchases and restores through its billing
 * service, and calls createPurchase once a purchase is paid. createPurchase completes the purchase
 * from the shared catalog, records it locally as a processed transaction, passes it to
 * EconomyManager to process the receipt, and only then hands it to the listener.
 * getTransactionData turns a purchase into the JSON sent to the server. The restore fields are
 * state kept for subclasses while a restore runs.
 */
package com.meldelix.sdk.economy.stores;

import android.content.Context;

import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.EconomyListener;
import com.meldelix.sdk.economy.EconomyManager;
import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store that sells real-money items: it buys through its billing service and turns a paid
 * purchase into a stored transaction, sent to the server and handed to the game.
 */
public abstract class BaseStoreFront {
    private static final String LOG_TAG = BaseStoreFront.class.getSimpleName();

    protected Context mContext;
    protected EconomyListener mListener;
    /**
     * Starts true, so billing counts as supported until a subclass sets otherwise.
     */
    protected boolean mIsBillingSupported = true;
    /**
     * Restore state left to subclasses: the set starts empty, the flag false and the error null.
     */
    protected Set<String> mPendingRestoreItemSkus = new HashSet<String>();
    protected boolean mRestoreWasSuccessful;
    protected EconomyErrorCode mRestoreError;

    protected BaseStoreFront(Context context, EconomyListener listener) {
        mContext = context;
        mListener = listener;
    }

    protected boolean isBillingSupported() {
        return mIsBillingSupported;
    }

    /**
     * A paid purchase: filled in from the catalog, stored as a processed transaction, sent to the
     * server and handed to the game.
     */
    protected void createPurchase(RealMoneyPurchase purchase) {
        // A catalog lookup that throws only logs a warning, and a null item is skipped; in both
        // cases the purchase goes on with the fields it already has.
        try {
            Item item = EconomyManager.getSharedManager().getCatalog().getItem(purchase.getItemSku(), purchase.getItemVariantCode());
            if (item != null) {
                purchase.populatePurchaseFromItem(item);
            }
        } catch (RuntimeException e) {
            EconomyLog.w(LOG_TAG, "No catalog item for " + purchase.getItemSku() + ": " + e.getMessage());
        }
        // The record is stored before the receipt is processed or the game is told, so the
        // transaction is kept locally even if a later step throws.
        LocalStorage.getInstance().addTransactionRecord(new TransactionRecord(purchase.getTransactionIdentifier(), new Date(),
                TransactionRecord.Status.PROCESSED, purchase, "purchase", null, 0, 0, false, null));
        EconomyManager.getSharedManager().processGooglePurchaseReceipt(purchase);
        // The listener is called last, after local storage and receipt processing have both run.
        mListener.handlePurchase(purchase);
    }

    public void onDestroy() {
    }

    public abstract void purchase(Item item);

    public abstract void finishPurchase(RealMoneyPurchase purchase);

    public abstract void restoreNonConsumablePurchases();

    /** What the server is told of a purchase to credit it. */
    public static JSONObject getTransactionData(RealMoneyPurchase purchase) {
        JSONObject json = new JSONObject();
        try {
            json.put("processor_sku", purchase.getItemSku());
            json.put("variant_code", purchase.getItemVariantCode());
            if (purchase.getItemPrice() != null) {
                json.put("unit_price_currency_code", purchase.getItemPrice().getCurrencyCode());
                json.put("unit_price_amount", purchase.getItemPrice().getPriceAsDouble());
            }
            if (purchase.getItemLocalizedPrice() != null) {
                json.put("localized_unit_price_currency_code", purchase.getItemLocalizedPrice().getCurrencyCode());
                json.put("localized_unit_price_amount", purchase.getItemLocalizedPrice().getPriceAsDouble());
            }
            json.put("quantity", purchase.getQuantity());
            json.put("transaction_id", purchase.getTransactionIdentifier());
            json.put("receipt_data", purchase.getReceiptData());
            json.put("receipt_signature", purchase.getReceiptSignature());
            json.put("receipt_user", purchase.getReceiptUser());
            json.put("developer_payload", purchase.getDeveloperPayload());
            json.put("notification_id", purchase.getNotificationId());
        } catch (JSONException e) {
            // A JSONException, such as from a NaN or infinite price double, becomes an unchecked
            // IllegalStateException, so callers need no checked handling.
            throw new IllegalStateException("Could not create JSON object", e);
        }
        return json;
    }
}
