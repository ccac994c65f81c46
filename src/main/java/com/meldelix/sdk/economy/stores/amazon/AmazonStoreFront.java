/*
 * Connects the economy layer to the Amazon in-app purchasing client. The constructor loads the
 * saved purchase-updates offset, registers an observer and asks for the user id; if that request
 * fails, billing is marked unsupported. purchase() starts a request and stores the item's sku and
 * variant code under the returned request id. The observer accepts only a purchase response
 * carrying that same id and turns its receipt into a RealMoneyPurchase. A restore pages through
 * purchase updates from mOffset, processing every receipt, and then saves the final offset to a
 * JSON file in the cache directory so the next restore resumes there.
 */
package com.meldelix.sdk.economy.stores.amazon;

import android.content.Context;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.meldelix.sdk.economy.EconomyErrorCode;
import com.meldelix.sdk.economy.EconomyListener;
import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.stores.BaseStoreFront;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONObject;

public class AmazonStoreFront extends BaseStoreFront {
    private static final String JSON_FIELD_OFFSET = "offset";
    private static final String AMAZON_CONFIG_JSON = "amazon_config.json";

    private static final String LOG_TAG = AmazonStoreFront.class.getSimpleName();
    /**
     * Token of the receipt processed last; each processReceipt call overwrites it, and a null
     * receipt sets it to null.
     */
    private String mPurchaseToken;
    /**
     * Id of the latest request started by purchase() or restoreNonConsumablePurchases(); purchase
     * responses are matched against it, and purchase() uses it as the key for the stored variant
     * code.
     */
    private String mRequestId;
    /**
     * Amazon user id, set by the user-id response and refreshed by each purchase and
     * purchase-updates response, then copied into each RealMoneyPurchase built here.
     */
    private String mUserId;


    // Offset of the purchase updates already processed, persisted in the
    // cache config file.
    private Offset mOffset;

    private BasePurchasingObserver mPurchasingObserver;

    public AmazonStoreFront(Context context, EconomyListener listener) {
        super(context, listener);

        // Sets mOffset from the file, or to Offset.BEGINNING, before the observer exists, so a
        // restore always has an offset to start from.
        loadConfig();

        mPurchasingObserver = new BasePurchasingObserver(context) {
            @Override
            public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
                // A null or unsuccessful response leaves mUserId unset and turns billing off, so
                // later purchase() calls report BillingNotSupported instead of contacting the
                // store.
                if (getUserIdResponse != null && getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
                    mUserId = getUserIdResponse.getUserId();
                } else {
                    mIsBillingSupported = false;
                }
            }

            @Override
            public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
                // Any status except FAILED is processed; a null response or FAILED reports
                // FailedToRestore and leaves the saved offset unchanged.
                if (response != null && PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.FAILED != response.getPurchaseUpdatesRequestStatus()) {
                    mUserId = response.getUserId();
                    for (Receipt r : response.getReceipts()) {
                        // A restored receipt is its own transaction, known by its purchase token.
                        processReceipt(r, r.getPurchaseToken());
                    }

                    // Keep requesting while the store reports more restored purchases
                    mOffset = response.getOffset();
                    // Each further page starts from the offset just stored in mOffset. Only the
                    // last page writes that offset to disk and notifies the listener, so one
                    // restore chain ends in a single initiated callback.
                    if (response.isMore()) {
                        restoreNonConsumablePurchases();
                    } else {
                        writeConfig();
                        mListener.onRestoreNonConsumablePurchasesInitiated();
                    }
                } else {
                    mListener.onRestoreNonConsumablePurchasesError(EconomyErrorCode.FailedToRestore, "An unknown server error occurred");
                }
            }

            @Override
            public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
                if (purchaseResponse == null) {
                    onError(null);
                } else {
                    // A response whose request id differs from the one last stored, or that
                    // arrives before any request was made, is reported as an unknown error with
                    // its receipt's sku and nothing is processed.
                    if (mRequestId == null || purchaseResponse == null || !mRequestId.equals(purchaseResponse.getRequestId())) {
                        onError(purchaseResponse == null ? null : purchaseResponse.getReceipt());
                        return;
                    }

                    Receipt r = purchaseResponse.getReceipt();

                    switch (purchaseResponse.getPurchaseRequestStatus()) {
                        // Both entitled cases process the receipt under the request id, the same
                        // key purchase() used to store the variant code.
                        case ALREADY_ENTITLED:
                            // The user is already entitled to this item; process the receipt again.
                            mUserId = purchaseResponse.getUserId();
                            processReceipt(r, mRequestId);
                            break;
                        case SUCCESSFUL:
                            mUserId = purchaseResponse.getUserId();
                            processReceipt(r, mRequestId);
                            break;
                        // INVALID_SKU and FAILED share one InvalidItemSKU error, carrying the
                        // receipt's sku or null when there is no receipt.
                        case INVALID_SKU:
                        case FAILED:
                            // The operation has failed.
                            EconomyLog.d(LOG_TAG, "Amazon Purchase Response failed due to INVALID_SKU");
                            mListener.onPurchaseError(r != null ? r.getSku() : null, EconomyErrorCode.InvalidItemSKU, "Amazon Purchase Response failed due to INVALID_SKU");
                            break;
                        // Any other status is reported as an unknown error with a null sku.
                        default:
                            onError(null);
                            break;
                    }
                }
            }

            private void onError(Receipt receipt) {
                // Error purchasing item.
                mListener.onPurchaseError(receipt == null ? null : receipt.getSku(), EconomyErrorCode.UnknownError, "Error completing purchase");
            }

            // A null receipt still creates a purchase, with a null sku and token. The variant code
            // saved by purchase() under the request id is read and then deleted, so a second
            // receipt for the same id finds no variant code.
            private void processReceipt(Receipt receipt, String transactionId) {
                mPurchaseToken = receipt == null ? null : receipt.getPurchaseToken();
                String sku = receipt == null ? null : receipt.getSku();
                EconomyLog.d(LOG_TAG, "Amazon Purchase Response successful! sku: " + sku + " token: " + mPurchaseToken);
                String variantCode = LocalStorage.getInstance().getItemPurchaseVariantCode(transactionId);

                // The transaction id goes in as the third argument and the receipt token as the
                // fifth; the fourth argument is always null from this store.
                RealMoneyPurchase realMoneyPurchase = new RealMoneyPurchase(sku, variantCode, transactionId, null, mPurchaseToken, mUserId);
                LocalStorage.getInstance().deleteItemPurchaseInfo(transactionId);

                createPurchase(realMoneyPurchase);
            }
        };

        // The observer is registered before the user-id request is sent so that the request's
        // response has a receiver.
        PurchasingManager.registerObserver(mPurchasingObserver);

        PurchasingManager.initiateGetUserIdRequest();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mPurchasingObserver = null;
    }

    @Override
    public void purchase(Item itemData) {
        if (isBillingSupported()) {
            // The returned request id is both the match key for onPurchaseResponse and the storage
            // key for the item's variant code.
            mRequestId = PurchasingManager.initiatePurchaseRequest(itemData.getSku());
            LocalStorage.getInstance().addItemPurchaseInfo(itemData.getSku(), itemData.getVariantCode(), mRequestId);
        } else {
            mListener.onPurchaseError(itemData == null ? null : itemData.getSku(), EconomyErrorCode.BillingNotSupported, "Billing is not supported");
        }
    }

    @Override
    public void finishPurchase(RealMoneyPurchase purchase) {
        mListener.onPurchaseFinished(purchase);
    }

    @Override
    public void restoreNonConsumablePurchases() {
        // Requests one page of purchase updates starting at mOffset and replaces mRequestId with
        // this request's id; the updates handler calls this again while more pages remain.
        mRequestId = PurchasingManager.initiatePurchaseUpdatesRequest(mOffset);
    }

    /**
     * A missing file or any exception while reading, parsing or converting leaves found false. In
     * that case the offset falls back to Offset.BEGINNING and that default is written out.
     */
    private void loadConfig() {
        File f = new File(mContext.getCacheDir(), AMAZON_CONFIG_JSON);

        boolean found = false;
        if (f.exists()) {
            try {
                JSONObject json = new JSONObject(readFile(f));
                String offset = json.optString(JSON_FIELD_OFFSET);
                if (offset != null) {
                    mOffset = Offset.fromString(offset);
                    found = true;
                }
            } catch (Exception ignored) {

            }
        }

        if (!found) {
            // default to beginning of time and persist ...
            mOffset = Offset.BEGINNING;
            writeConfig();
        }
    }

    private void writeConfig() {
        try {
            File f = new File(mContext.getCacheDir(), AMAZON_CONFIG_JSON);
            // An existing file is deleted and recreated before writing. Any IO or JSON exception
            // is swallowed, so a failed write only means the next load finds the old, empty or
            // missing file.
            if (f.exists()) {
                f.delete();
                f.createNewFile();
            }

            FileWriter fw = new FileWriter(f);
            try {
                JSONObject json = new JSONObject();
                // Stored as Offset.toString(), the form that loadConfig reads back with
                // Offset.fromString.
                json.put(JSON_FIELD_OFFSET, mOffset.toString());
                fw.write(json.toString());
                fw.flush();
            } finally {
                fw.close();
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Joins every line with the platform line separator after it, including the last; for example,
     * lines "{" and "}" become "{\n}\n" where the separator is "\n".
     */
    private String readFile(File file) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            String line;
            StringBuilder stringBuilder = new StringBuilder();
            String ls = System.getProperty("line.separator");
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
                stringBuilder.append(ls);
            }
            return stringBuilder.toString();
        } finally {
            reader.close();
        }
    }
}
