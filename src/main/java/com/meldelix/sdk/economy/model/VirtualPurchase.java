/*
 * A Purchase that also carries the item's SKU and a virtual price. The item constructor takes the
 * SKU from the item itself. toJsonObject writes Purchase's own fields through addToJson and adds
 * "itemProcessorSku" and "itemPrice". fromJson reads those two keys back before setFieldsFromJson
 * handles the rest.
 */
package com.meldelix.sdk.economy.model;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item bought, rewarded, spent or exchanged with virtual currency, at its virtual price.
 */
public class VirtualPurchase extends Purchase {
    private String mItemSku;
    private Price mPrice;

    public VirtualPurchase(Item item, Price price, int quantity) {
        super(item, quantity);
        // item must be non-null; its SKU is read once here and kept even if the item changes
        // later.
        mItemSku = item.getSku();
        mPrice = price;
    }

    public VirtualPurchase(String itemSku, String itemCode, String variantCode, String itemName, String itemDescription,
            int quantity, Date timestamp, String transactionIdentifier, JSONObject itemXData, boolean isRestore, Price virtualPrice) {
        super(itemDescription, itemCode, variantCode, itemName, itemXData, quantity, timestamp, transactionIdentifier, isRestore);
        mItemSku = itemSku;
        mPrice = virtualPrice;
    }

    @Override
    public String getItemSku() {
        return mItemSku;
    }

    public Price getPrice() {
        return mPrice;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        super.addToJson(json);
        json.put("itemProcessorSku", mItemSku);
        // A null price is put as null, which removes the key; fromJson then finds no object and
        // keeps the price null.
        json.put("itemPrice", mPrice != null ? mPrice.toJsonObject() : null);
        return json;
    }

    @Override
    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }

    static VirtualPurchase fromJson(JSONObject json) throws JSONException {
        JSONObject price = json.optJSONObject("itemPrice");
        // Only the SKU and the price are read here; the remaining constructor arguments are left
        // for setFieldsFromJson. A missing "itemProcessorSku" gives a null SKU.
        VirtualPurchase purchase = new VirtualPurchase(json.optString("itemProcessorSku", null), null, null, null, null, 1, null, null,
                null, false, price == null ? null : Price.fromJsonObject(price));
        purchase.setFieldsFromJson(json);
        return purchase;
    }
}
