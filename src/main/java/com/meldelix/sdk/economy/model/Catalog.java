/*
 * Builds the catalog from the server's JSON and answers lookups by code, by SKU, or by SKU plus
 * variant. Each lookup scans a list in order and returns the first match or null. fromServerJson
 * reads categories and campaigns before items, because each item is then linked through
 * getCategoryByCode and getCampaignByCode. Items are appended to the same list the catalog already
 * holds. toJsonObject writes all three lists in full.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;
import com.meldelix.sdk.economy.model.json.JsonSerializingHelper;
import com.meldelix.sdk.economy.util.EconomyHelper;
import com.meldelix.sdk.economy.util.EconomyLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's catalog: categories, campaigns and the items they hold, with lookups by code.
 */
public class Catalog implements JsonSerializable, JsonSerializingConstants {
    private static final String LOG_TAG = Catalog.class.getSimpleName();

    /**
     * The three lists are kept as passed, not copied, and the getters hand out these same lists.
     */
    private final List<Category> mCategories;
    private final List<Campaign> mCampaigns;
    private final List<Item> mItems;

    public Catalog(List<Category> categories, List<Campaign> campaigns, List<Item> items) {
        mCategories = categories;
        mCampaigns = campaigns;
        mItems = items;
    }

    /**
     * Reads the catalog the server sends: {"categories": [{"code", "name", "description",
     * "x_data"}], "campaigns": [... "releases_at", "expires_at"], "items": [item]}. Items whose
     * category is unknown, or that do not parse, are left out.
     */
    public static Catalog fromServerJson(JSONObject json) throws JSONException {
        List<Category> categories = new ArrayList<Category>();
        List<Campaign> campaigns = new ArrayList<Campaign>();
        List<Item> items = new ArrayList<Item>();
        // optJSONArray gives null for a missing or non-array key, and the loop condition list !=
        // null turns that into an empty section.
        JSONArray list = json.optJSONArray("categories");
        for (int i = 0; list != null && i < list.length(); i++) {
            // A malformed category or campaign entry throws out of fromServerJson, since only the
            // item loop catches JSONException.
            JSONObject c = list.getJSONObject(i);
            // Absent name and description stay null through optString with a null default; x_data
            // goes through EconomyHelper.parseJsonMetaData.
            categories.add(new Category(c.getString("code"), EconomyHelper.parseJsonMetaData(c, "x_data"),
                    c.optString("name", null), c.optString("description", null)));
        }
        list = json.optJSONArray("campaigns");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject c = list.getJSONObject(i);
            campaigns.add(new Campaign(c.getString("code"), EconomyHelper.parseJsonMetaData(c, "x_data"),
                    c.optString("name", null), c.optString("description", null), c.optString("releases_at", null),
                    c.optString("expires_at", null)));
        }
        // Built before the items are read so its lookups can link them; items is the same list
        // object, so items added below appear in the catalog.
        Catalog catalog = new Catalog(categories, campaigns, items);
        list = json.optJSONArray("items");
        for (int i = 0; list != null && i < list.length(); i++) {
            // Any JSONException for one item, including from its constructor, is logged with the
            // item's index, and the loop moves on to the next item.
            try {
                Item item = new Item(list.getJSONObject(i));
                Category category = catalog.getCategoryByCode(item.getCategoryCode());
                // An item whose category code matches no category is dropped entirely: it goes
                // into neither the item list nor any campaign.
                if (category != null) {
                    items.add(item);
                    category.addItem(item);
                    // The campaign is optional; with no match the item is kept and linked only to
                    // its category.
                    Campaign campaign = catalog.getCampaignByCode(item.getCampaignCode());
                    if (campaign != null) {
                        campaign.addItem(item);
                    }
                }
            } catch (JSONException e) {
                EconomyLog.e(LOG_TAG, "Could not parse catalog item " + i, e);
            }
        }
        return catalog;
    }

    public List<Category> getCategories() {
        return mCategories;
    }

    public List<Campaign> getCampaigns() {
        return mCampaigns;
    }

    public List<Item> getItems() {
        return mItems;
    }

    public Item getItemByCode(String code) {
        for (Item item : mItems) {
            // Items with a null code never match, and a null argument finds nothing, because
            // equals(null) is false.
            if (item.getCode() != null && item.getCode().equals(code)) {
                return item;
            }
        }
        return null;
    }

    /** The first item with the SKU. */
    public Item getItemBySku(String sku) {
        // Passes matchVariant false, so the variant is ignored and the first item in list order
        // with that SKU wins.
        return getItem(sku, null, false);
    }

    public Item getItem(String sku, String variantCode) {
        return getItem(sku, variantCode, true);
    }

    /**
     * With matchVariant set, a null variantCode matches only items whose own variant code is null.
     * For example, getItem("gem_pack", null) skips a "gem_pack" item whose variant is "red".
     */
    private Item getItem(String sku, String variantCode, boolean matchVariant) {
        for (Item item : mItems) {
            if (item.getSku() != null && item.getSku().equals(sku)
                    && (!matchVariant || (variantCode == null ? item.getVariantCode() == null : variantCode.equals(item.getVariantCode())))) {
                return item;
            }
        }
        return null;
    }

    public Category getCategoryByCode(String code) {
        for (Category category : mCategories) {
            // Precondition: every category has a non-null code, as getString ensures in
            // fromServerJson; a null argument simply finds nothing.
            if (category.getCode().equals(code)) {
                return category;
            }
        }
        return null;
    }

    public Campaign getCampaignByCode(String code) {
        for (Campaign campaign : mCampaigns) {
            // Same precondition for campaign codes.
            if (campaign.getCode().equals(code)) {
                return campaign;
            }
        }
        return null;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        // Items are written in full here, while each category and campaign in the output carries
        // only item codes.
        return new JSONObject().put("class", getClass().getName())
                .put("categories", JsonSerializingHelper.jsonArrayFromObjects(mCategories))
                .put("campaigns", JsonSerializingHelper.jsonArrayFromObjects(mCampaigns))
                .put("items", JsonSerializingHelper.jsonArrayFromObjects(mItems));
    }

    @Override
    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }
}
