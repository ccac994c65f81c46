/*
 * Maps the economy models to ContentValues keyed by column name for writing, and rebuilds them
 * from a Cursor positioned on a row for reading. Each write overload and its matching reader must
 * agree on column names. Nested values such as prices, price lists, adjustment lists and tags are
 * stored as JSON text through the private helpers near the end, and booleans are stored as 1 or 0.
 * Failures inside those JSON helpers are logged and turned into null rather than thrown, while
 * enum lookups and missing columns in the readers can still throw. Two public helpers also build
 * adjustment lists from raw JSON arrays.
 */
package com.meldelix.sdk.economy.localstorage;

import android.content.ContentValues;
import android.database.Cursor;

import com.meldelix.sdk.economy.model.AccountAdjustmentRecord;
import com.meldelix.sdk.economy.model.Campaign;
import com.meldelix.sdk.economy.model.Category;
import com.meldelix.sdk.economy.model.Currency;
import com.meldelix.sdk.economy.model.Good;
import com.meldelix.sdk.economy.model.Item;
import com.meldelix.sdk.economy.model.PlayerMessage;
import com.meldelix.sdk.economy.model.Price;
import com.meldelix.sdk.economy.model.Purchase;
import com.meldelix.sdk.economy.model.RealMoneyPurchase;
import com.meldelix.sdk.economy.model.TransactionRecord;
import com.meldelix.sdk.economy.model.VirtualPurchase;
import com.meldelix.sdk.economy.stores.google.payments.BillingConstants;
import com.meldelix.sdk.economy.util.DateUtils;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class that converts economy models into {@link ContentValues} and other database specific representations.
 */
class ModelConversionHelper implements LocalStorageConstants {
    /**
     * Tag passed to every EconomyLog.e call below, built from the simple class name.
     */
    private static final String LOG_TAG = ModelConversionHelper.class.getSimpleName();

    // Category

    static ContentValues getContentValues(Category category) {
        // Builds the category row. Meta data is stored as the JSON text of XData, or null when
        // there is none, and getCategory parses it back into a JSONObject.
        ContentValues contentValues = new ContentValues();

        contentValues.put("identifier", category.getCode());
        contentValues.put("meta_data", category.getXData() != null ? category.getXData().toString() : null);

        contentValues.put("name", category.getName());
        contentValues.put("description", category.getDescription());

        return contentValues;
    }

    // Campaign

    static ContentValues getContentValues(Campaign campaign) {
        // Same layout as the category row, plus release and expiry stored as the strings from the
        // AsString getters. getCampaign hands those strings back to the Campaign constructor
        // without parsing them.
        ContentValues contentValues = new ContentValues();

        contentValues.put("identifier", campaign.getCode());
        contentValues.put("meta_data", campaign.getXData() != null ? campaign.getXData().toString() : null);

        contentValues.put("name", campaign.getName());
        contentValues.put("description", campaign.getDescription());
        contentValues.put("releasesAt", campaign.getReleasesAtAsString());
        contentValues.put("expiresAt", campaign.getExpiresAtAsString());

        return contentValues;
    }

    // Item

    public static ContentValues getContentValues(Item item, String categoryCode) {
        // The category code comes from the caller rather than from the item. getItem never reads
        // the stored category_code column and takes the code from the Category it is given
        // instead. Prices go through jsonFromPrice, price lists, adjustments and tags through
        // their JSON helpers, and each boolean flag becomes 1 or 0.
        ContentValues contentValues = new ContentValues();

        contentValues.put("sku", item.getSku());
        contentValues.put("original_sku", item.getOriginalSku());
        // getStereotype() must be non-null here; getItem parses this text back with
        // Item.Stereotype.fromString.
        contentValues.put("stereotype", item.getStereotype().toString());
        contentValues.put("real_price", jsonFromPrice(item.getPrice()));
        contentValues.put("default_real_price", jsonFromPrice(item.getOriginalPrice()));
        contentValues.put("localized_real_price", jsonFromPrice(item.getLocalizedPrice()));
        contentValues.put("default_localized_real_price", jsonFromPrice(item.getOriginalLocalizedPrice()));
        contentValues.put("code", item.getCode());
        contentValues.put("name", item.getName());
        contentValues.put("description", item.getDescription());
        contentValues.put("real_purchase_required", item.isRealPurchaseRequired() ? 1 : 0);
        contentValues.put("real_purchase_available", item.isRealPurchaseAvailable() ? 1 : 0);
        contentValues.put("virtual_purchase_required", item.isVirtualPurchaseRequired() ? 1 : 0);
        contentValues.put("virtual_purchase_available", item.isVirtualPurchaseAvailable() ? 1 : 0);
        // A null tag set makes jsonFromTags log and return null, so the column is stored as null.
        contentValues.put("tags", jsonFromTags(item.getTags()));
        contentValues.put("user_meta_data", item.getXData() != null ? item.getXData().toString() : null);
        // A null adjustment list is handled the same way by jsonFromAdjustmentsList: it is logged
        // and the column is stored as null.
        contentValues.put("adjustments", jsonFromAdjustmentsList(item.getAllAdjustments()));
        contentValues.put("virtual_prices", jsonFromPriceList(item.getVirtualPrices()));
        contentValues.put("default_virtual_prices", jsonFromPriceList(item.getOriginalVirtualPrices()));
        contentValues.put("free", item.isFree() ? 1 : 0);
        contentValues.put("updatedAt", item.getUpdatedAtAsString());
        contentValues.put("priority", item.getPriority());
        contentValues.put("category_code", categoryCode);
        contentValues.put("campaign_code", item.getCampaignCode());
        contentValues.put("variant_code", item.getVariantCode());

        return contentValues;
    }

    // Good

    public static ContentValues getContentValues(Good good) {
        // The good row stores type and the durable flag as 1 or 0, and keeps XData as JSON text in
        // the x_data column.
        ContentValues contentValues = new ContentValues();

        contentValues.put("code", good.getCode());
        contentValues.put("name", good.getName());
        contentValues.put("type", good.getType());
        contentValues.put("x_data", good.getXData() != null ? good.getXData().toString() : null);
        contentValues.put("durable", good.isDurable() ? 1 : 0);

        return contentValues;
    }

    // Currency

    public static ContentValues getContentValues(Currency currency, int index) {
        // index is written to the ordinal column, but getCurrency does not read it back.
        ContentValues contentValues = new ContentValues();

        contentValues.put("ordinal", index);
        contentValues.put("identifier", currency.getCode());
        contentValues.put("singular_name", currency.getNameSingular());
        contentValues.put("plural_name", currency.getNamePlural());

        return contentValues;
    }

    // Transaction record

    public static ContentValues getContentValues(TransactionRecord transaction) {
        // Purchase rows store their transaction identifier under transaction_guid, the counterpart
        // of this guid column. The date is kept as ISO 8601 text through DateUtils.
        ContentValues contentValues = new ContentValues();

        contentValues.put("guid", transaction.getTransactionIdentifier());
        contentValues.put("date", DateUtils.dateToISO8601(transaction.getDate()));
        // Status is stored with name() and read back through toUppercaseWithUnderscores. That
        // helper leaves a name made only of capitals, digits and underscores unchanged.
        contentValues.put("status", transaction.getStatus().name());
        contentValues.put("reason", transaction.getReason());
        contentValues.put("checkpoint", transaction.getCheckpoint());
        contentValues.put("receiver_snid", transaction.getReceiverSnid());
        contentValues.put("receiver_zid", transaction.getReceiverZid());
        contentValues.put("transfer", transaction.isTransfer() ? 1 : 0);
        contentValues.put("economy_digest", transaction.getEconomyDigest());

        return contentValues;
    }

    // Purchase

    public static ContentValues getContentValues(Purchase purchase) {
        // These shared columns are written for every purchase. The subclass blocks below add their
        // own columns, and any column a block does not set is simply absent from the row.
        ContentValues contentValues = new ContentValues();

        contentValues.put("transaction_guid", purchase.getTransactionIdentifier());
        contentValues.put("item_sku", purchase.getItemSku());
        contentValues.put("variant_code", purchase.getItemVariantCode());
        contentValues.put("item_identifier", purchase.getItemCode());
        contentValues.put("item_name", purchase.getItemName());
        contentValues.put("item_descripiton", purchase.getItemDescription());
        contentValues.put("quantity", purchase.getQuantity());
        contentValues.put("timestamp", DateUtils.dateToISO8601(purchase.getTimestamp()));
        contentValues.put("item_user_meta_data", purchase.getItemXData() != null ? purchase.getItemXData().toString() : null);
        contentValues.put("is_restore", purchase.isRestore() ? 1 : 0);

        // getPurchase picks the subclass only by whether item_real_price is non-null.
        // jsonFromPrice returns null for a null price, so a RealMoneyPurchase with no item price
        // is read back as a VirtualPurchase.
        if(purchase instanceof RealMoneyPurchase) {
            RealMoneyPurchase realPurchase = (RealMoneyPurchase)purchase;
            contentValues.put("item_real_price", jsonFromPrice(realPurchase.getItemPrice()));
            contentValues.put("item_localized_real_price", jsonFromPrice(realPurchase.getItemLocalizedPrice()));
            contentValues.put("receipt_data", realPurchase.getReceiptData());
            contentValues.put("receipt_signature", realPurchase.getReceiptSignature());
            contentValues.put("developer_payload", realPurchase.getDeveloperPayload());
            contentValues.put("notification_id", realPurchase.getNotificationId());
            // getPurchaseState() must be non-null. Its name is read back through
            // toUppercaseWithUnderscores and PurchaseState.valueOf.
            contentValues.put("purchase_state", realPurchase.getPurchaseState().name());
            contentValues.put("receipt_user", realPurchase.getReceiptUser());
        }

        // Only the virtual price is added here. A purchase of neither subclass gets just the
        // shared columns.
        if(purchase instanceof VirtualPurchase) {
            VirtualPurchase virtualPurchase = (VirtualPurchase)purchase;
            contentValues.put("virtual_price", jsonFromPrice(virtualPurchase.getPrice()));
        }

        return contentValues;
    }

    // Adjustment record

    public static ContentValues getContentValues(AccountAdjustmentRecord adjustment, String transactionGuid) {
        ContentValues contentValues = new ContentValues();

        // The guid comes from the caller. getAdjustmentRecord does not read this column back.
        contentValues.put("transaction_guid", transactionGuid);
        contentValues.put("type", adjustment.getType().name());
        contentValues.put("identifier", adjustment.getCode());
        contentValues.put("amount", adjustment.getAmount());

        return contentValues;
    }

    // PlayerMessage

    public static ContentValues getContentValues(PlayerMessage playerMessage) {
        // The type is stored with name() and read back with valueOf directly, without
        // toUppercaseWithUnderscores. Currency and good adjustments each get their own JSON
        // column.
        ContentValues contentValues = new ContentValues();

        contentValues.put("code", playerMessage.getCode());
        contentValues.put("type", playerMessage.getType().name());
        contentValues.put("date", DateUtils.dateToISO8601(playerMessage.getDate()));
        contentValues.put("title", playerMessage.getTitle());
        contentValues.put("message", playerMessage.getMessage());
        contentValues.put("sender_zid", playerMessage.getSenderZid());
        contentValues.put("sender_snid", playerMessage.getSenderSnid());
        contentValues.put("acknowledged", playerMessage.isAcknowledged() ? 1 : 0);
        contentValues.put("currency_adjustments", jsonFromAdjustmentsList(playerMessage.getCurrencyAdjustments()));
        contentValues.put("good_adjustments", jsonFromAdjustmentsList(playerMessage.getGoodAdjustments()));

        return contentValues;
    }

    // Objects from cursor

    public static Category getCategory(Cursor cursor) {
        // getColumnIndex returns -1 for a missing column, so the query behind the cursor must
        // select every column read here. Meta data that is null or not valid JSON comes back as
        // null.
        String identifier = cursor.getString(cursor.getColumnIndex("identifier"));
        JSONObject meta = jsonObjectOrNull(cursor.getString(cursor.getColumnIndex("meta_data")));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String description = cursor.getString(cursor.getColumnIndex("description"));

        return new Category(identifier, meta, name, description);
    }

    public static Campaign getCampaign(Cursor cursor) {
        // Release and expiry are passed to the Campaign constructor as the stored strings.
        String identifier = cursor.getString(cursor.getColumnIndex("identifier"));
        JSONObject meta = jsonObjectOrNull(cursor.getString(cursor.getColumnIndex("meta_data")));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String description = cursor.getString(cursor.getColumnIndex("description"));
        String releasesAt = cursor.getString(cursor.getColumnIndex("releasesAt"));
        String expiresAt = cursor.getString(cursor.getColumnIndex("expiresAt"));

        return new Campaign(identifier, meta, name, description, releasesAt, expiresAt);
    }

    /**
     * fullCategory must be non-null because its code replaces the stored category_code. If a JSON
     * column fails to parse, only that field becomes null and the row is still built; this applies
     * to the prices, price lists, tags and the adjustment list.
     */
    public static Item getItem(Cursor cursor, Category fullCategory) {
        List<AccountAdjustmentRecord> adjustments = adjustmentListFromJson(cursor.getString(cursor.getColumnIndex("adjustments")));
        String sku = cursor.getString(cursor.getColumnIndex("sku"));
        String originalSku = cursor.getString(cursor.getColumnIndex("original_sku"));
        Item.Stereotype stereotype = Item.Stereotype.fromString(cursor.getString(cursor.getColumnIndex("stereotype")));
        Price realPrice = priceFromJson(cursor.getString(cursor.getColumnIndex("real_price")));
        Price defaultRealPrice = priceFromJson(cursor.getString(cursor.getColumnIndex("default_real_price")));
        Price localizedRealPrice = priceFromJson(cursor.getString(cursor.getColumnIndex("localized_real_price")));
        Price defaultLocalizedRealPrice = priceFromJson(cursor.getString(cursor.getColumnIndex("default_localized_real_price")));
        String code = cursor.getString(cursor.getColumnIndex("code"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String description = cursor.getString(cursor.getColumnIndex("description"));
        List<Price> virtualPrices = priceListFromJson(cursor.getString(cursor.getColumnIndex("virtual_prices")));
        List<Price> defaultVirtualPrices = priceListFromJson(cursor.getString(cursor.getColumnIndex("default_virtual_prices")));

        // The flags were stored as 1 or 0, and any non-zero value reads as true.
        boolean realPurchaseRequired = cursor.getInt(cursor.getColumnIndex("real_purchase_required")) != 0;
        boolean realPurchaseAvailable = cursor.getInt(cursor.getColumnIndex("real_purchase_available")) != 0;
        boolean virtualPurchaseRequired = cursor.getInt(cursor.getColumnIndex("virtual_purchase_required")) != 0;
        boolean virtualPurcahseAvailable = cursor.getInt(cursor.getColumnIndex("virtual_purchase_available")) != 0;
        Set<String> tags = tagsFromJson(cursor.getString(cursor.getColumnIndex("tags")));
        JSONObject userMetaData = jsonObjectOrNull(cursor.getString(cursor.getColumnIndex("user_meta_data")));
        boolean free = cursor.getInt(cursor.getColumnIndex("free")) != 0;
        String updatedAt = cursor.getString(cursor.getColumnIndex("updatedAt"));
        int priority = cursor.getInt(cursor.getColumnIndex("priority"));
        String campaignCode = cursor.getString(cursor.getColumnIndex("campaign_code"));
        String variantCode = cursor.getString(cursor.getColumnIndex("variant_code"));

        // The constructor's argument order differs from the column order, and the category code is
        // taken from fullCategory rather than from the row.
        return new Item(adjustments, sku, originalSku, stereotype, realPrice, defaultRealPrice, localizedRealPrice, defaultLocalizedRealPrice,
                        code, name, description, virtualPrices, defaultVirtualPrices, realPurchaseRequired, realPurchaseAvailable,
                        virtualPurchaseRequired, virtualPurcahseAvailable, fullCategory.getCode(), campaignCode, variantCode, tags, userMetaData, free, updatedAt, priority);
    }

    /**
     * Reverses getContentValues(Good): durable comes back from 1 or 0 and x_data from JSON text.
     * Note that the Good constructor takes type last.
     */
    public static Good getGood(Cursor cursor) {
        String code = cursor.getString(cursor.getColumnIndex("code"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String type = cursor.getString(cursor.getColumnIndex("type"));
        boolean durable = cursor.getInt(cursor.getColumnIndex("durable")) != 0;
        JSONObject metaData = jsonObjectOrNull(cursor.getString(cursor.getColumnIndex("x_data")));

        return new Good(code, name, metaData, durable, type);
    }

    /**
     * The ordinal column is not read, so currency order depends only on how the cursor was
     * queried.
     */
    public static Currency getCurrency(Cursor cursor) {
        String identifier = cursor.getString(cursor.getColumnIndex("identifier"));
        String singularName = cursor.getString(cursor.getColumnIndex("singular_name"));
        String pluralName = cursor.getString(cursor.getColumnIndex("plural_name"));

        return new Currency(identifier, singularName, pluralName);
    }

    /**
     * receiver_zid is read as a long and receiver_snid as an int. The fourth constructor argument
     * is always null here.
     */
    public static TransactionRecord getTransactionRecord(Cursor cursor) {
        String transactionGuid = cursor.getString(cursor.getColumnIndex("guid"));
        Date date = DateUtils.dateFromISO8601(cursor.getString(cursor.getColumnIndex("date")));
        // For example, a stored "PENDING" stays "PENDING", while a camelCase value such as
        // "notStarted" becomes "NOT_STARTED". An unknown name makes valueOf throw
        // IllegalArgumentException, and nothing here catches it.
        TransactionRecord.Status status = TransactionRecord.Status.valueOf(toUppercaseWithUnderscores(cursor.getString(cursor.getColumnIndex("status"))));
        String reason = cursor.getString(cursor.getColumnIndex("reason"));
        String checkpoint = cursor.getString(cursor.getColumnIndex("checkpoint"));
        int receiverSnid = cursor.getInt(cursor.getColumnIndex("receiver_snid"));
        long receiverZid = cursor.getLong(cursor.getColumnIndex("receiver_zid"));
        boolean transfer = cursor.getInt(cursor.getColumnIndex("transfer")) != 0;
        String economyDigest = cursor.getString(cursor.getColumnIndex("economy_digest"));

        return new TransactionRecord(transactionGuid, date, status, null, reason, checkpoint, receiverSnid, receiverZid, transfer, economyDigest);
    }

    public static Purchase getPurchase(Cursor cursor) {
        // The shared columns are read first because both subclasses need them; the real-money
        // columns are read only when item_real_price is present.
        String itemSKU = cursor.getString(cursor.getColumnIndex("item_sku"));
        //variant Code
        String variantCode = cursor.getString(cursor.getColumnIndex("variant_code"));
        String itemId = cursor.getString(cursor.getColumnIndex("item_identifier"));
        String itemName = cursor.getString(cursor.getColumnIndex("item_name"));
        String itemDescription = cursor.getString(cursor.getColumnIndex("item_descripiton"));
        int quantity = cursor.getInt(cursor.getColumnIndex("quantity"));
        Date timestamp = DateUtils.dateFromISO8601(cursor.getString(cursor.getColumnIndex("timestamp")));
        String transactionIdentifier = cursor.getString(cursor.getColumnIndex("transaction_guid"));
        JSONObject itemUserMetaData = jsonObjectOrNull(cursor.getString(cursor.getColumnIndex("item_user_meta_data")));
        boolean isRestore = cursor.getInt(cursor.getColumnIndex("is_restore")) != 0;
        String itemRealPriceString = cursor.getString(cursor.getColumnIndex("item_real_price"));

        Purchase purchase;
        // Real versus virtual is decided only by item_real_price being non-null. A virtual row
        // never sets that column, so it reads as null.
        if(itemRealPriceString != null) {
            // has a real purchase
            Price itemPrice = priceFromJson(itemRealPriceString);
            Price itemLocalizedPrice = priceFromJson(cursor.getString(cursor.getColumnIndex("item_localized_real_price")));
            String receiptData = cursor.getString(cursor.getColumnIndex("receipt_data"));
            String receiptSignature = cursor.getString(cursor.getColumnIndex("receipt_signature"));
            String developerPayload = cursor.getString(cursor.getColumnIndex("developer_payload"));
            String notificationId = cursor.getString(cursor.getColumnIndex("notification_id"));
            // purchase_state must be present, since a null string makes toUppercaseWithUnderscores
            // throw NullPointerException.
            BillingConstants.PurchaseState purchaseState = BillingConstants.PurchaseState.valueOf(toUppercaseWithUnderscores(cursor.getString(cursor.getColumnIndex("purchase_state"))));
            String receiptUser = cursor.getString(cursor.getColumnIndex("receipt_user"));

            purchase = new RealMoneyPurchase(itemId, variantCode, itemName, itemDescription, quantity, timestamp, transactionIdentifier, itemUserMetaData, isRestore,
                                             itemSKU, itemPrice, itemLocalizedPrice, receiptData, receiptSignature, developerPayload, notificationId, purchaseState, receiptUser);
        } else {
            // has a virtual purchase
            Price virtualPrice = null;

            // A virtual row may have no stored price, in which case VirtualPurchase receives null.
            String virtualPriceString = cursor.getString(cursor.getColumnIndex("virtual_price"));
            if(virtualPriceString != null) {
                virtualPrice = priceFromJson(virtualPriceString);
            }

            // VirtualPurchase takes the SKU as its first argument, whereas RealMoneyPurchase takes
            // it after isRestore.
            purchase = new VirtualPurchase(itemSKU, itemId, variantCode, itemName, itemDescription, quantity, timestamp, transactionIdentifier, itemUserMetaData, isRestore, virtualPrice);
        }

        return purchase;
    }

    /**
     * transaction_guid is not read here; amount is read as a long to match how it was written.
     */
    public static AccountAdjustmentRecord getAdjustmentRecord(Cursor cursor) {
        AccountAdjustmentRecord.Type type = AccountAdjustmentRecord.Type.valueOf(toUppercaseWithUnderscores(cursor.getString(cursor.getColumnIndex("type"))));
        String identifier = cursor.getString(cursor.getColumnIndex("identifier"));
        long amount = cursor.getLong(cursor.getColumnIndex("amount"));

        return new AccountAdjustmentRecord(type, identifier, amount);
    }

    public static PlayerMessage getPlayerMessage(Cursor cursor) throws JSONException {
        String code = cursor.getString(cursor.getColumnIndex("code"));
        // The raw stored string goes straight to valueOf, which matches the name() written by
        // getContentValues(PlayerMessage). Adjustment columns that fail to parse give null lists.
        PlayerMessage.PlayerMessageType type = PlayerMessage.PlayerMessageType.valueOf(cursor.getString(cursor.getColumnIndex("type")));
        String title = cursor.getString(cursor.getColumnIndex("title"));
        String message = cursor.getString(cursor.getColumnIndex("message"));
        Date date = DateUtils.dateFromISO8601(cursor.getString(cursor.getColumnIndex("date")));
        boolean acknowledged = cursor.getInt(cursor.getColumnIndex("acknowledged")) != 0;
        int senderSnid = cursor.getInt(cursor.getColumnIndex("sender_snid"));
        long senderZid = cursor.getLong(cursor.getColumnIndex("sender_zid"));
        List<AccountAdjustmentRecord> currencyAdjustments = adjustmentListFromJson(cursor.getString(cursor.getColumnIndex("currency_adjustments")));
        List<AccountAdjustmentRecord> goodAdjustments = adjustmentListFromJson(cursor.getString(cursor.getColumnIndex("good_adjustments")));

        return new PlayerMessage(code, type, date, title, message, senderSnid, senderZid, currencyAdjustments, goodAdjustments, acknowledged);
    }

    // Message helpers

    public static List<AccountAdjustmentRecord> currencyAdjustmentsFromJsonArray(JSONArray adjustments) throws JSONException {
        // Element i of the array is the amount for the currency code that the in-memory cache
        // returns for index i, so the array is positional and depends on
        // LocalStorage.getInstance() holding that cache. For example, [100, 5] yields two
        // GRANT_CURRENCY records: 100 for the code at index 0 and 5 for the code at index 1. A
        // non-numeric entry makes getLong throw JSONException, which propagates.
        List<AccountAdjustmentRecord> adjustmentsList = new ArrayList<AccountAdjustmentRecord>();

        for(int i = 0; i < adjustments.length(); i += 1) {
            AccountAdjustmentRecord adjustment = new AccountAdjustmentRecord(AccountAdjustmentRecord.Type.GRANT_CURRENCY,
                                                                             LocalStorage.getInstance().getInMemoryCache().getCurrencyCode(i),
                                                                             adjustments.getLong(i));
            adjustmentsList.add(adjustment);
        }

        return adjustmentsList;
    }

    public static List<AccountAdjustmentRecord> goodAdjustmentsFromJsonArray(JSONArray adjustments) throws JSONException {
        // Each element is an object mapping good codes to amounts, and every key becomes its own
        // GRANT_GOOD record. For example, [{"a":1,"b":2},{"c":3}] yields three records. Records
        // from one object follow the JSONObject key iterator's order.
        List<AccountAdjustmentRecord> adjustmentsList = new ArrayList<AccountAdjustmentRecord>();

        for(int i = 0; i < adjustments.length(); i += 1) {
            JSONObject adjustmentsJson = adjustments.getJSONObject(i);

            Iterator<?> adjustmentKeys = adjustmentsJson.keys();
            while(adjustmentKeys.hasNext()) {
                String goodCode = (String)adjustmentKeys.next();
                long amount = adjustmentsJson.getLong(goodCode);

                AccountAdjustmentRecord adjustment = new AccountAdjustmentRecord(AccountAdjustmentRecord.Type.GRANT_GOOD, goodCode, amount);
                adjustmentsList.add(adjustment);
            }
        }

        return adjustmentsList;
    }

    // JSON helpers

    private static JSONObject jsonObjectOrNull(String jsonString) {
        // Null input returns null without logging. Malformed JSON is logged and also returns null,
        // so callers cannot tell the two cases apart.
        JSONObject jsonObject = null;

        if(jsonString != null) {
            try {
                jsonObject = new JSONObject(jsonString);
            } catch(JSONException e) {
                EconomyLog.e(LOG_TAG, "Could not parse json", e);
                jsonObject = null;
            }
        }

        return jsonObject;
    }

    /**
     * Accepts either a parsed JSONObject (from an array element) or raw JSON text (from a column).
     * Only currencyIdentifier, price and isRealMoney are read; the displayPrice that jsonFromPrice
     * writes is ignored. Any failure, including a value of another type failing the String cast,
     * is logged and returns null.
     */
    private static Price priceFromJson(Object jsonObjectOrString) {
        Price price = null;

        try {
            if(jsonObjectOrString != null) {
                JSONObject priceJson;

                if(jsonObjectOrString instanceof JSONObject) {
                    priceJson = (JSONObject)jsonObjectOrString;
                } else {
                    priceJson = new JSONObject((String)jsonObjectOrString);
                }

                String currencyCode = priceJson.getString("currencyIdentifier");
                double priceAsDouble = priceJson.getDouble("price");
                boolean isRealMoney = priceJson.getBoolean("isRealMoney");

                price = new Price(priceAsDouble, currencyCode, isRealMoney);
            }
        } catch(Exception e) {
            EconomyLog.e(LOG_TAG, "Could not parse Price from json: " + jsonObjectOrString, e);

            price = null;
        }

        return price;
    }

    /**
     * A null price returns null without logging, so the column stays null.
     */
    private static String jsonFromPrice(Price price) {
        String priceJsonString = null;

        if(price != null) {
            try {
                JSONObject priceJson = new JSONObject();
                priceJson.put("currencyIdentifier", price.getCurrencyCode());
                priceJson.put("displayPrice", price.getPriceDisplayString());
                // org.json's put rejects NaN or infinite doubles with JSONException. The catch
                // below then logs the error and the method returns null.
                priceJson.put("price", price.getPriceAsDouble());
                priceJson.put("isRealMoney", price.isRealMoney());

                priceJsonString = priceJson.toString();
            } catch(Exception e) {
                EconomyLog.e(LOG_TAG, "Could not convert Price to json: " + price, e);
            }
        }

        return priceJsonString;
    }

    /**
     * A null string gives a null list and "[]" gives an empty one. Single entries that fail to
     * parse are dropped, but malformed array text or a failing element read makes the whole list
     * null.
     */
    private static List<Price> priceListFromJson(String jsonString) {
        List<Price> priceList = null;

        try {
            if(jsonString != null) {
                priceList = new ArrayList<Price>();

                JSONArray priceListJson = new JSONArray(jsonString);
                for(int i = 0; i < priceListJson.length(); i += 1) {
                    // Elements written by jsonFromPriceList are JSON strings rather than objects,
                    // so priceFromJson receives a String here and parses it a second time.
                    Object priceJson = priceListJson.get(i);

                    Price price = priceFromJson(priceJson);
                    if(price != null) {
                        priceList.add(price);
                    }
                }
            }
        } catch(Exception e) {
            EconomyLog.e(LOG_TAG, "Could not parse Price list from json: " + jsonString, e);

            priceList = null;
        }

        return priceList;
    }

    /**
     * Each price is first turned into its own JSON text and added to the array as a string. The
     * column therefore holds an array of quoted JSON texts, which priceListFromJson unpacks
     * through priceFromJson's String branch.
     */
    private static String jsonFromPriceList(List<Price> priceList) {
        String priceListJsonString = null;

        try {
            if(priceList != null) {
                JSONArray priceListJson = new JSONArray();

                for(Price price : priceList) {
                    String priceJson = jsonFromPrice(price);
                    priceListJson.put(priceJson);
                }

                priceListJsonString = priceListJson.toString();
            }
        } catch(Exception e) {
            EconomyLog.e(LOG_TAG, "Could not convert Price list to json: " + priceList, e);

            priceListJsonString = null;
        }

        return priceListJsonString;
    }

    /**
     * Takes the same String or JSONObject input as priceFromJson. The type goes through
     * toUppercaseWithUnderscores, so both name() output and camelCase text are accepted. Any
     * failure is logged and returns null.
     */
    private static AccountAdjustmentRecord adjustmentFromJson(Object jsonObjectOrString) {
        AccountAdjustmentRecord adjustment = null;

        try {
            JSONObject adjustmentJson;

            if(jsonObjectOrString instanceof JSONObject) {
                adjustmentJson = (JSONObject)jsonObjectOrString;
            } else {
                adjustmentJson = new JSONObject((String)jsonObjectOrString);
            }

            AccountAdjustmentRecord.Type type = AccountAdjustmentRecord.Type.valueOf(toUppercaseWithUnderscores(adjustmentJson.getString("type")));
            String identifier = adjustmentJson.getString("identifier");
            long amount = adjustmentJson.getLong("amount");

            adjustment = new AccountAdjustmentRecord(type, identifier, amount);
        } catch(Exception e) {
            EconomyLog.e(LOG_TAG, "Could not parse AccountAdjustmentRecord from json: " + jsonObjectOrString, e);

            adjustment = null;
        }

        return adjustment;
    }

    /**
     * The type is written with name(). A null adjustment fails on getType(), is logged, and yields
     * null.
     */
    private static String jsonFromAdjustment(AccountAdjustmentRecord adjustment) {
        String adjustmentJsonString = null;

        try {
            JSONObject adjustmentJson = new JSONObject();

            adjustmentJson.put("type", adjustment.getType().name());
            adjustmentJson.put("identifier", adjustment.getCode());
            adjustmentJson.put("amount", adjustment.getAmount());

            adjustmentJsonString = adjustmentJson.toString();
        } catch(Exception e) {
            EconomyLog.e(LOG_TAG, "Could not convert AccountAdjustmentRecord to json: " + adjustment, e);

            adjustmentJsonString = null;
        }

        return adjustmentJsonString;
    }

    /**
     * Unlike priceListFromJson, entries that fail to parse are added as null instead of dropped,
     * so the list can contain nulls. There is no null guard on jsonString, and text that cannot be
     * parsed as an array is logged and makes the whole result null.
     */
    private static List<AccountAdjustmentRecord> adjustmentListFromJson(String jsonString) {
        List<AccountAdjustmentRecord> adjustmentList = null;

        try {
            adjustmentList = new ArrayList<AccountAdjustmentRecord>();

            JSONArray adjustmentListJson = new JSONArray(jsonString);
            for(int i = 0; i < adjustmentListJson.length(); i += 1) {
                Object adjustmentJson = adjustmentListJson.get(i);

                // These elements are the JSON strings written by jsonFromAdjustmentsList, so
                // adjustmentFromJson takes its String branch.
                AccountAdjustmentRecord adjustment = adjustmentFromJson(adjustmentJson);
                adjustmentList.add(adjustment);
            }
        } catch(Exception e) {
            EconomyLog.e(LOG_TAG, "Could not parse AccountAdjustmentRecord list from json: " + jsonString, e);

            adjustmentList = null;
        }

        return adjustmentList;
    }

    /**
     * Each record's JSON is added as a string element, the same way jsonFromPriceList does it. A
     * null list throws NullPointerException in the loop, and the catch turns that into a logged
     * null.
     */
    private static String jsonFromAdjustmentsList(List<AccountAdjustmentRecord> adjustmentList) {
        String adjustmentListJsonString = null;

        try {
            JSONArray adjustmentPriceJson = new JSONArray();

            for(AccountAdjustmentRecord adjustment : adjustmentList) {
                String priceJson = jsonFromAdjustment(adjustment);
                adjustmentPriceJson.put(priceJson);
            }

            adjustmentListJsonString = adjustmentPriceJson.toString();
        } catch(Exception e) {
            EconomyLog.e(LOG_TAG, "Could not convert AccountAdjustmentRecord list to json: " + adjustmentList, e);

            adjustmentListJsonString = null;
        }

        return adjustmentListJsonString;
    }

    /**
     * Duplicate tags collapse in the HashSet and their order is not kept. Text that fails to parse
     * is logged and gives null rather than an empty set.
     */
    private static Set<String> tagsFromJson(String tagsString) {
        Set<String> tags = null;

        try {
            tags = new HashSet<String>();
            JSONArray tagsJson = new JSONArray(tagsString);

            for(int i = 0; i < tagsJson.length(); i += 1) {
                String tag = tagsJson.getString(i);
                tags.add(tag);
            }
        } catch(Exception e) {
            EconomyLog.e(LOG_TAG, "Could not parse tags from json: " + tagsString, e);

            tags = null;
        }

        return tags;
    }

    /**
     * Tags are written in the set's iteration order. A null set throws NullPointerException in the
     * loop, which is logged and gives null.
     */
    private static String jsonFromTags(Set<String> tags) {
        String tagsStringJson = null;

        try {
            JSONArray tagsJson = new JSONArray();
            for(String tag :  tags) {
                tagsJson.put(tag);
            }

            tagsStringJson = tagsJson.toString();
        } catch(Exception e) {
            EconomyLog.e(LOG_TAG, "Could not convert tags to json: " + tags, e);

            tagsStringJson = null;
        }

        return tagsStringJson;
    }

    // Conversion helpers

    private static String toUppercaseWithUnderscores(String camelCaseString) {
        // Inserts an underscore before each uppercase letter that directly follows a lowercase
        // one, then uppercases every character. For example, "virtualPurchase" becomes
        // "VIRTUAL_PURCHASE", "GRANT_GOOD" stays unchanged, and an empty string gives "". A null
        // argument throws NullPointerException at length(), and the cursor readers that call this
        // do not catch it.
        StringBuilder result = new StringBuilder();

        for(int i = 0; i < camelCaseString.length(); i += 1) {
            if(i > 0 && Character.isUpperCase(camelCaseString.charAt(i)) && Character.isLowerCase(camelCaseString.charAt(i - 1))) {
                result.append('_');
            }
            result.append(Character.toUpperCase(camelCaseString.charAt(i)));
        }
        return result.toString();
    }
}
