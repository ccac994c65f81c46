/*
 * Holds one category's fixed fields and the items added to it. addItem also sets the item's
 * category, so the link runs both ways. isExactMatch compares the four fixed fields but not the
 * items. toJsonObject writes those fields together with the codes of the items.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;
import com.meldelix.sdk.economy.util.EqualsUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A category of the catalog and the items in it.
 */
public class Category implements JsonSerializable, JsonSerializingConstants {
    private final String mCode;
    private final JSONObject mXData;
    private final String mName;
    private final String mDescription;
    /**
     * Grows through addItem; getItems returns this list itself, so items added through it get no
     * back link to the category.
     */
    private final List<Item> mItems = new ArrayList<Item>();

    public Category(String code, JSONObject xData, String name, String description) {
        mCode = code;
        mXData = xData;
        mName = name;
        mDescription = description;
    }

    public String getCode() {
        return mCode;
    }

    public JSONObject getXData() {
        return mXData;
    }

    public String getName() {
        return mName;
    }

    public String getDescription() {
        return mDescription;
    }

    public List<Item> getItems() {
        return mItems;
    }

    public void addItem(Item item) {
        // Appends, then sets the back link; adding the same item twice lists it twice.
        mItems.add(item);
        item.setCategory(this);
    }

    /**
     * A null other gives false; each of the four fields is compared with EqualsUtils.areEqual.
     */
    public boolean isExactMatch(Category other) {
        return other != null && EqualsUtils.areEqual(mCode, other.mCode) && EqualsUtils.areEqual(mXData, other.mXData)
                && EqualsUtils.areEqual(mName, other.mName) && EqualsUtils.areEqual(mDescription, other.mDescription);
    }

    /** The category with the codes of its items. */
    @Override
    public JSONObject toJsonObject() throws JSONException {
        // Item codes only, in list order.
        JSONArray items = new JSONArray();
        for (Item item : mItems) {
            items.put(item.getCode());
        }
        // Keys whose value is null, such as a missing name, are dropped by org.json's put.
        return new JSONObject().put("class", getClass().getName()).put("code", mCode).put("xData", mXData)
                .put("name", mName).put("description", mDescription).put("items", items);
    }

    @Override
    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }
}
