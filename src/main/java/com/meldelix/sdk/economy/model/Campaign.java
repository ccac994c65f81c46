/*
 * Holds one campaign's fixed fields and a list of the items added to it. addItem also points each
 * item back at this campaign, so the link runs both ways. isExactMatch compares the six fixed
 * fields only, not the items. toJsonObject writes those fields plus the codes of the items rather
 * than the items in full.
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
 * A campaign of the catalog: the items it offers between its release and its expiry (ISO 8601).
 */
public class Campaign implements JsonSerializable, JsonSerializingConstants {
    private final String mCode;
    private final JSONObject mXData;
    private final String mName;
    private final String mDescription;
    private final String mReleasesAt;
    private final String mExpiresAt;
    /**
     * Grows only through addItem; with no items added, "items" is written as an empty array.
     */
    private final List<Item> mItems = new ArrayList<Item>();

    public Campaign(String code, JSONObject xData, String name, String description, String releasesAt, String expiresAt) {
        mCode = code;
        mXData = xData;
        mName = name;
        mDescription = description;
        mReleasesAt = releasesAt;
        mExpiresAt = expiresAt;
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

    public String getReleasesAtAsString() {
        return mReleasesAt;
    }

    public String getExpiresAtAsString() {
        return mExpiresAt;
    }

    public void addItem(Item item) {
        // Appends first, then sets the back link; adding the same item twice lists it twice, since
        // a list keeps duplicates.
        mItems.add(item);
        item.setCampaign(this);
    }

    /**
     * Compares code, xData, name, description, release and expiry through EqualsUtils.areEqual; a
     * null other gives false, and two campaigns holding different items can still match.
     */
    public boolean isExactMatch(Campaign other) {
        return other != null && EqualsUtils.areEqual(mCode, other.mCode) && EqualsUtils.areEqual(mXData, other.mXData)
                && EqualsUtils.areEqual(mName, other.mName) && EqualsUtils.areEqual(mDescription, other.mDescription)
                && EqualsUtils.areEqual(mReleasesAt, other.mReleasesAt) && EqualsUtils.areEqual(mExpiresAt, other.mExpiresAt);
    }

    /** The campaign with the codes of its items. */
    @Override
    public JSONObject toJsonObject() throws JSONException {
        // Writes each item's code in list order instead of the whole item.
        JSONArray items = new JSONArray();
        for (Item item : mItems) {
            items.put(item.getCode());
        }
        // org.json's put drops a key whose value is null, so a campaign without, say, a
        // description has no "description" key in its output.
        return new JSONObject().put("class", getClass().getName()).put("code", mCode).put("xData", mXData)
                .put("name", mName).put("description", mDescription).put("releasesAt", mReleasesAt)
                .put("expiresAt", mExpiresAt).put("items", items);
    }

    @Override
    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }
}
