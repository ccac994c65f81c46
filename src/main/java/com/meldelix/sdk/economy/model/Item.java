package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;
import com.meldelix.sdk.economy.model.json.JsonSerializingHelper;
import com.meldelix.sdk.economy.util.DateUtils;
import com.meldelix.sdk.economy.util.EconomyHelper;
import com.meldelix.sdk.economy.util.EconomyLog;
import com.meldelix.sdk.economy.util.EqualsUtils;
import com.meldelix.sdk.economy.util.HashCodeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Defines an item
 */
public class Item implements Comparable<Item>, JsonSerializable,
		JsonSerializingConstants {

	/**
	 * Tag for logs
	 */
	private static final String LOG_TAG = Item.class.getSimpleName();

	/**
	 * The {@link com.meldelix.sdk.economy.model.Category} that this item belongs
	 * to
	 */
	protected Category mCategory;

	/**
	 * The {@link com.meldelix.sdk.economy.model.Campaign} that this item belongs
	 * to
	 */
	protected Campaign mCampaign;

	/**
	 * The real money price {@link com.meldelix.sdk.economy.model.Price} of this
	 * item
	 */
	protected Price mPrice = Price.getDefaultPriceObject();

	/**
	 * The localized real money price {@link com.meldelix.sdk.economy.model.Price}
	 * of this item
	 */
	protected Price mLocalizedPrice = Price.getDefaultPriceObject();

	/**
	 * The original real money price {@link com.meldelix.sdk.economy.model.Price}
	 * of this item
	 */
	protected Price mOriginalPrice = Price.getDefaultPriceObject();

	/**
	 * The original localized real money price
	 * {@link com.meldelix.sdk.economy.model.Price} of this item
	 */
	protected Price mOriginalLocalizedPrice = Price.getDefaultPriceObject();

	/**
	 * The processor SKU for this item
	 */
	protected String mSku;

	/**
	 * The original SKU (processor SKU) for this item
	 */
	protected String mOriginalSku;

	/**
	 * @see {@link Stereotype}
	 */
	protected Stereotype mStereotype;

	/**
	 * The unique code ID associated this item
	 */
	protected String mCode;

	/**
	 * The readable name for the item
	 */
	protected String mName;

	/**
	 * The description/details for the item
	 */
	protected String mDescription;

	/**
	 * The virtual currency prices of this item
	 */
	protected List<Price> mVirtualPrices;

	/**
	 * The original virtual currency prices of this item
	 */
	protected List<Price> mOriginalVirtualPrices;

	/**
	 * True if real money is required to purchase this item
	 */
	protected boolean mRealPurchaseRequired;

	/**
	 * True if the item is available for purchase with real money
	 */
	protected boolean mRealPurchaseAvailable;

	/**
	 * True if virtual currency is required to purchase this item
	 */
	protected boolean mVirtualPurchaseRequired;

	/**
	 * True if the item is available for purchase with virtual currency
	 */
	protected boolean mVirtualPurchaseAvailable;

	/**
	 * The unique code ID for the category this item belongs to
	 */
	protected String mCategoryCode;

	/**
	 * The unique code ID for the {@link com.meldelix.sdk.economy.model.Campaign}
	 * this item belongs to
	 */
	protected String mCampaignCode;

	/**
	 * Any item-specific calling code-defined string identifiers associated with
	 * this item
	 */
	protected Set<String> mTags;

	/**
	 * Extra metadata attached to this item
	 */
	protected JSONObject mXData;

	/**
	 * The collection of
	 * {@link com.meldelix.sdk.economy.model.AccountAdjustmentRecord} objects that
	 * define what account adjustments will be made on a successful
	 * purchase of this item
	 */
	protected List<AccountAdjustmentRecord> mAdjustments;

	/**
	 * The variant code of this item
	 */
	protected String mVariantCode;

	/**
	 * True if the item is free
	 */
	protected boolean mFree;

	/**
	 * ISO 8601 timestamp of the last update of this item
	 */
	protected String mUpdatedAt;

	/**
	 * The numeric value of this item's display priority.
	 */
	protected int mPriority;

	/**
	 * Constructor taking only the SKU and real money prices
	 */
	public Item(String sku, Price price, Price localizedPrice) {
		// Original prices start equal to the given prices. The item is PURCHASABLE with no
		// adjustments; all other fields stay at their defaults: null, false or 0.
		mSku = sku;
		mStereotype = Stereotype.PURCHASABLE;
		mAdjustments = new ArrayList<AccountAdjustmentRecord>();
		mPrice = price;
		mOriginalPrice = price;
		mLocalizedPrice = localizedPrice;
		mOriginalLocalizedPrice = localizedPrice;
	}

	/**
	 * @param localAdjustments
	 *            the local adjustments
	 * @param sku
	 *            the sku
	 * @param originalSku
	 *            the original sku
	 * @param stereotype
	 *            the stereotype
	 * @param price
	 *            the price
	 * @param originalPrice
	 *            the default price
	 * @param localizedPrice
	 *            the localized price
	 * @param originalLocalizedPrice
	 *            the original localized price
	 * @param code
	 *            the item code
	 * @param name
	 *            the item name
	 * @param description
	 *            the description
	 * @param virtualPrices
	 *            the virtual prices for this item
	 * @param originalVirtualPrices
	 *            the item original virtual prices
	 * @param realPurchaseRequired
	 *            true if real currency is required for purchase
	 * @param realPurchaseAvailable
	 *            true if real currency is available for purchase
	 * @param virtualPurchaseRequired
	 *            true if virtual currency is required for purchase
	 * @param virtualPurchaseAvailable
	 *            true if virtual currency is available for purchase
	 * @param categoryCode
	 *            the item category code
	 * @param campaignCode
	 *            the item campaign code
	 * @param variantCode
	 *            the item variant code
	 * @param tags
	 *            the item tags
	 * @param xData
	 *            the xdata
	 * @param free
	 *            true is the item is free
	 * @param updatedAt
	 *            the date when the item was last updated
	 * @param priority
	 *            the item priority
	 */
	public Item(List<AccountAdjustmentRecord> localAdjustments, String sku,
			String originalSku, Stereotype stereotype, Price price,
			Price originalPrice, Price localizedPrice,
			Price originalLocalizedPrice, String code, String name,
			String description, List<Price> virtualPrices,
			List<Price> originalVirtualPrices, boolean realPurchaseRequired,
			boolean realPurchaseAvailable, boolean virtualPurchaseRequired,
			boolean virtualPurchaseAvailable, String categoryCode,
			String campaignCode, String variantCode, Set<String> tags,
			JSONObject xData, boolean free, String updatedAt, int priority) {
		// The lists, set and JSON object are stored as given, not copied. Later changes by the
		// caller show through this item.
		mAdjustments = localAdjustments;
		mSku = sku;
		mOriginalSku = originalSku;
		mStereotype = stereotype;
		mPrice = price;
		mOriginalPrice = originalPrice;
		mLocalizedPrice = localizedPrice;
		mOriginalLocalizedPrice = originalLocalizedPrice;
		mCode = code;
		mName = name;
		mDescription = description;
		mVirtualPrices = virtualPrices;
		mOriginalVirtualPrices = originalVirtualPrices;
		mRealPurchaseRequired = realPurchaseRequired;
		mRealPurchaseAvailable = realPurchaseAvailable;
		mVirtualPurchaseRequired = virtualPurchaseRequired;
		mVirtualPurchaseAvailable = virtualPurchaseAvailable;
		mCategoryCode = categoryCode;
		mCampaignCode = campaignCode;
		mVariantCode = variantCode;
		mTags = tags;
		mXData = xData;
		mFree = free;
		mUpdatedAt = updatedAt;
		mPriority = priority;
	}

	/**
	 * Construct a new Item from a JSONObject. This is where we parse through
	 * all of the item information and map it onto the fields in this object.
	 * 
	 * @param itemJson
	 *            {@link org.json.JSONObject} returned from the Economy API
	 * @throws JSONException
	 *             if there is an error reading the JSON object
	 */
	Item(JSONObject itemJson) throws JSONException {
		// A null input is treated as an empty object, so the required getString calls below throw
		// JSONException rather than NullPointerException.
		if (itemJson == null) {
			itemJson = new JSONObject();
		}
		EconomyLog.d(LOG_TAG, "Parsing item: " + itemJson.toString());

		// Set basic attributes
		mSku = itemJson.getString("processor_sku");
		// Unlike fromJsonObject, which reads its original SKU with optString, this parser requires
		// original_processor_sku and throws if it is absent.
		mOriginalSku = itemJson.getString("original_processor_sku");
		// A missing or unknown stereotype falls back to PURCHASABLE, and matching ignores case
		// (see Stereotype.fromString).
		mStereotype = Stereotype.fromString(itemJson.optString("stereotype",
				Stereotype.PURCHASABLE.toString()));
		mCode = itemJson.getString("item_code");
		mName = itemJson.getString("name");
		mDescription = itemJson.optString("description", "");
		mCategoryCode = itemJson.getString("category_code");
		mCampaignCode = itemJson.optString("campaign_code", null);
		mVariantCode = itemJson.optString("variant_code", null);
		mUpdatedAt = itemJson.optString("updated_at");
		mRealPurchaseRequired = itemJson.optBoolean("real_purchase_required",
				false);
		mRealPurchaseAvailable = itemJson.optBoolean("real_purchase_available",
				false);
		mVirtualPurchaseRequired = itemJson.optBoolean(
				"virtual_purchase_required", false);
		mVirtualPurchaseAvailable = itemJson.optBoolean(
				"virtual_purchase_available", false);
		mFree = itemJson.optBoolean("free", false);
		// A missing priority becomes the largest int, so in an ascending priority order such items
		// come after every item that states one.
		mPriority = itemJson.optInt("priority", Integer.MAX_VALUE);

		// Parse prices
		if (mRealPurchaseAvailable) {
			// Any missing or unreadable currency or amount leaves that price null; the error is
			// logged, not thrown.
			mPrice = parseIAPPrice(itemJson, "unit_price_currency_code",
					"unit_price_amount");
			mOriginalPrice = parseIAPPrice(itemJson,
					"original_unit_price_currency_code",
					"original_unit_price_amount");
			mLocalizedPrice = parseIAPPrice(itemJson,
					"localized_unit_price_currency_code",
					"localized_unit_price_amount");
			mOriginalLocalizedPrice = parseIAPPrice(itemJson,
					"original_localized_unit_price_currency_code",
					"original_localized_unit_price_amount");
		} else {
			// With no real-money purchase these fields are set to null, overriding the default
			// Price objects from the field initializers, which run before this body. Callers must
			// handle null prices.
			mPrice = null;
			mOriginalPrice = null;
			mLocalizedPrice = null;
			mOriginalLocalizedPrice = null;
		}
		// Virtual price lists are never null on this path. When virtual purchase is unavailable
		// they are empty lists, so getVirtualPrices returns an empty view rather than null.
		if (mVirtualPurchaseAvailable) {
			mVirtualPrices = parseVirtualPrices(itemJson
					.optJSONArray("virtual_prices"));
			mOriginalVirtualPrices = parseVirtualPrices(itemJson
					.optJSONArray("original_virtual_prices"));
		} else {
			mVirtualPrices = new ArrayList<Price>();
			mOriginalVirtualPrices = new ArrayList<Price>();
		}

		// Parse the items adjustments
		mAdjustments = parseAdjustments(
				itemJson.optJSONArray("virtual_currency_adjustments"),
				itemJson.optJSONArray("good_adjustments"));

		// Parse item tags, if any
		JSONArray tags = itemJson.optJSONArray("tags");
		// When the key is absent, mTags stays null rather than empty. Duplicate tags collapse in
		// the set, so iteration order does not matter.
		if (tags != null) {
			mTags = new HashSet<String>();
			for (int i = tags.length() - 1; i >= 0; i--) {
				String tag = tags.optString(i);
				if (tag != null) {
					mTags.add(tag);
				}
			}
		}

		// Parse xdata
		mXData = EconomyHelper.parseJsonMetaData(itemJson, "x_data");
	}

	@Override
	public JSONObject toJsonObject() throws JSONException {
		JSONObject object = new JSONObject();

		object.put("class", getClass().getName());
		// name() writes the upper-case constant, which is what Stereotype.valueOf in
		// fromJsonObject expects. toString() is lower case and would make valueOf throw.
		object.put("stereotype", mStereotype.name());
		object.put("processorSku", mSku);
		object.put("originalProcessorSku", mOriginalSku);
		// Free items and null prices are written as null. org.json's put removes the key on a null
		// value, so the key is absent from the output.
		object.put("price",
				(mPrice != null && !isFree()) ? mPrice.toJsonObject() : null);
		object.put("variantCode", mVariantCode);
		object.put(
				"originalPrice",
				(mOriginalPrice != null && !isFree()) ? mOriginalPrice
						.toJsonObject() : null);
		object.put(
				"localizedPrice",
				(mLocalizedPrice != null && !isFree()) ? mLocalizedPrice
						.toJsonObject() : null);
		object.put(
				"originalLocalizedPrice",
				(mOriginalLocalizedPrice != null && !isFree()) ? mOriginalLocalizedPrice
						.toJsonObject() : null);
		object.put("code", mCode);
		object.put("name", mName);
		object.put("description", mDescription);
		object.put("realPurchaseAvailable", mRealPurchaseAvailable);
		object.put("realPurchaseRequired", mRealPurchaseRequired);
		object.put("virtualPurchaseAvailable", mVirtualPurchaseAvailable);
		object.put("virtualPurchaseRequired", mVirtualPurchaseRequired);
		object.put("categoryCode", mCategoryCode);
		// A null campaign code leaves the key out. fromJsonObject reads it back with a null
		// default, so the null round-trips.
		object.put("campaignCode", mCampaignCode);
		object.put("tags", JsonSerializingHelper.tagsToJsonArray(mTags));
		object.put("xData", mXData);
		object.put("adjustments",
				JsonSerializingHelper.jsonArrayFromObjects(mAdjustments));
		object.put("virtualPrices",
				JsonSerializingHelper.jsonArrayFromObjects(mVirtualPrices));
		object.put("originalVirtualPrices",
				JsonSerializingHelper
						.jsonArrayFromObjects(mOriginalVirtualPrices));
		object.put("free", mFree);
		object.put("updatedAt", mUpdatedAt);
		object.put("priority", mPriority);
		return object;
	}

	@Override
	public String toJsonString() throws JSONException {
		return toJsonObject().toString();
	}

	/**
	 * Construct an Item from a JSONObject.
	 * 
	 * @param jsonObject
	 *            the JSONObject
	 * @return the Item specified by the JSONObject
	 * @throws JSONException
	 *             if there is an error reading the JSON object
	 */
	public static Item fromJsonObject(JSONObject jsonObject)
			throws JSONException {
		// valueOf is case-sensitive and throws for unknown names. It must match the name() written
		// by toJsonObject.
		Stereotype stereotype = Stereotype.valueOf(jsonObject
				.getString("stereotype"));
		String processorSku = jsonObject.getString("processorSku");
		String originalProcessorSku = jsonObject
				.optString("originalProcessorSku");
		// optString without a default gives an empty string when the key is absent, so a null
		// variant code does not come back as null.
		String variantCode = jsonObject.optString("variantCode");
		Price price = Price.fromJsonObject(jsonObject.optJSONObject("price"));
		Price originalPrice = Price.fromJsonObject(jsonObject
				.optJSONObject("originalPrice"));
		Price localizedPrice = Price.fromJsonObject(jsonObject
				.optJSONObject("localizedPrice"));
		Price originalLocalizedPrice = Price.fromJsonObject(jsonObject
				.optJSONObject("originalLocalizedPrice"));
		String code = jsonObject.getString("code");
		String name = jsonObject.getString("name");
		String description = jsonObject.optString("description", null);
		boolean realPurchaseAvailable = jsonObject
				.getBoolean("realPurchaseAvailable");
		boolean realPurchaseRequired = jsonObject
				.getBoolean("realPurchaseRequired");
		boolean virtualPurchaseAvailable = jsonObject
				.getBoolean("virtualPurchaseAvailable");
		boolean virtualPurchaseRequired = jsonObject
				.getBoolean("virtualPurchaseRequired");
		String categoryCode = jsonObject.optString("categoryCode", null);
		String campaignCode = jsonObject.optString("campaignCode", null);
		Set<String> tags = JsonSerializingHelper.tagsFromJsonArray(jsonObject
				.getJSONArray("tags"));
		JSONObject xData = jsonObject.optJSONObject("xData");
		List<AccountAdjustmentRecord> adjustments = (List<AccountAdjustmentRecord>) JsonSerializingHelper
				.objectsFromJsonArray(jsonObject.getJSONArray("adjustments"));
		List<Price> virtualPrices = (List<Price>) JsonSerializingHelper
				.objectsFromJsonArray(jsonObject
						.optJSONArray("virtualPrices"));
		List<Price> originalVirtualPrices = (List<Price>) JsonSerializingHelper
				.objectsFromJsonArray(jsonObject
						.optJSONArray("originalVirtualPrices"));
		// free and priority are required here. toJsonObject always writes both.
		boolean free = jsonObject.getBoolean("free");
		String updatedAt = jsonObject.optString("updatedAt", null);
		int priority = jsonObject.getInt("priority");

		// The arguments follow the constructor's parameter order. The four purchase booleans have
		// the same type, so swapping them compiles without error.
		return new Item(adjustments, processorSku, originalProcessorSku,
				stereotype, price, originalPrice, localizedPrice,
				originalLocalizedPrice, code, name, description,
				virtualPrices, originalVirtualPrices, realPurchaseRequired,
				realPurchaseAvailable, virtualPurchaseRequired,
				virtualPurchaseAvailable, categoryCode, campaignCode,
				variantCode, tags, xData, free, updatedAt, priority);
	}

	/**
	 * Construct an Item from a JSON string.
	 * 
	 * @param jsonString
	 *            the JSON string
	 * @return the Item specified by the JSONString
	 * @throws JSONException
	 *             if there is an error reading the JSON object
	 */
	public static Item fromJsonString(String jsonString) throws JSONException {
		return fromJsonObject(new JSONObject(jsonString));
	}

  /**
   * parse an IAP price
   * @param itemJson item json
   * @param currencyKey currency code key
   * @param amountKey amount key
   * @return Parsed price, or null if it could not be parsed
   */
  private Price parseIAPPrice(JSONObject itemJson, String currencyKey, String amountKey) {
    Price price = null;
    try {
      String currencyCode = itemJson.getString(currencyKey);
      // org.json's getDouble also accepts a numeric string.
      double amount = itemJson.getDouble(amountKey);
      price = new Price(
          amount, // price
          currencyCode, // currency code
          true); // real
    } catch (Exception e) {
      EconomyLog.e(LOG_TAG, "Could not parse real money price!", e);
    }
    return price;
  }

	/**
	 * Parses the provided virtual currency prices for an item
	 * 
	 * @param virtualPricesJson
	 *            {@link org.json.JSONArray} returned from the Economy API
	 * @return a list of {@link com.meldelix.sdk.economy.model.Price} objects.
	 *         Entries that can't be parsed are skipped
	 */
	private List<Price> parseVirtualPrices(JSONArray virtualPricesJson) {
		List<Price> prices = new ArrayList<Price>();
		if (virtualPricesJson != null) {
			// Loop over the array of prices and create pricing model objects
			for (int i = 0; i < virtualPricesJson.length(); i++) {
				try {
					// Ignore all nulls
					if (!virtualPricesJson.isNull(i)) {
						// The prices are in the same order as currency codes
						// from config in memory cache so lookup currency code
						// at the given idx
						double amount = virtualPricesJson.getDouble(i);
						// The currency code is found by array position, so entry i must line up
						// with currency i in the in-memory cache. Null entries are skipped but
						// still use up their index, which keeps later entries aligned.
						String currencyCode = LocalStorage.getInstance()
								.getInMemoryCache().getCurrencyCode(i);
						Price price = new Price(amount, // Price
								currencyCode, // Currency Code
								false);// Not real
						prices.add(price);
					}
				} catch (JSONException e) {
					EconomyLog.e(LOG_TAG, "Could not parse price at index " + i,
							e);
				}
			}
		}
		return prices;
	}

	/**
	 * Parse out the account adjustments from characterAdj and goodAdj
	 * 
	 * @param characterAdj
	 *            A JSONArray of currency adjustment amounts, in the same order
	 *            as the currency codes in the in-memory cache
	 * @param goodAdj
	 *            either a JSONObject mapping good codes to amounts or a
	 *            JSONArray of such objects
	 * @return an {@link java.util.List List} of
	 *         {@link com.meldelix.sdk.economy.model.AccountAdjustmentRecord}
	 *         objects
	 */
	public static List<AccountAdjustmentRecord> parseAdjustments(
			JSONArray characterAdj, Object goodAdj) {
		// Set up the adjustment list
		List<AccountAdjustmentRecord> adjustments = new ArrayList<AccountAdjustmentRecord>();

		// Parse out the currency adjustments and add them first
		if (characterAdj != null) {
			int length = characterAdj.length();
			for (int i = 0; i < length; i++) {
				try {
					// Ignore all nulls
					if (!characterAdj.isNull(i)) {
						// A bad entry is logged and skipped. Later indexes are still parsed.
						long adjAmount = characterAdj.getLong(i);
						// Ignore any amounts of 0
						if (adjAmount != 0) {
							// Zero amounts and indexes with no cached currency code add nothing.
							// The sign picks the record type and the magnitude is stored, e.g. -5
							// at index 1 becomes REDUCE_CURRENCY of 5 for the currency at index 1.
							String currencyCode = LocalStorage.getInstance()
									.getInMemoryCache().getCurrencyCode(i);
							if (currencyCode != null) {
								AccountAdjustmentRecord adjustment = new AccountAdjustmentRecord(
										adjAmount > 0 ? AccountAdjustmentRecord.Type.GRANT_CURRENCY
												: AccountAdjustmentRecord.Type.REDUCE_CURRENCY,
										currencyCode, Math.abs(adjAmount));
								adjustments.add(adjustment);
							}
						}
					}
				} catch (Exception e) {
					EconomyLog
							.e(LOG_TAG,
									"Could not parse currency grant at index "
											+ i, e);
				}
			}
		}

		// Next, add in the goods
		if (goodAdj != null) {
			// A failure while walking the array stops the remaining entries, but records already
			// added stay in the list.
			try {
				// Handle a simple object
				if (goodAdj instanceof JSONObject) {
					addGoodGrantsFromJsonToAdjustmentsList((JSONObject) goodAdj, adjustments);
				} else if (goodAdj instanceof JSONArray) {
					JSONArray goodGrantsJsonArray = (JSONArray) goodAdj;
					for (int i = 0; i < goodGrantsJsonArray.length(); i++) {
						// Ignore nulls
						if (!goodGrantsJsonArray.isNull(i)) {
							// Add the grants
							addGoodGrantsFromJsonToAdjustmentsList(
									goodGrantsJsonArray.getJSONObject(i),
									adjustments);
						}
					}
				}
			} catch (Exception e) {
				EconomyLog.e(LOG_TAG, "Could not parse good grants", e);
			}
		}

		// Done
		return adjustments;
	}
	
	/**
	 * Parse a JSON object into AccountAdjustmentRecords. If there are adjustments found in the JSON object,
	 * add them to the given AccountAdjustmentRecords list.
	 * @param goodAdjustmentsJsonObject JsonObject with the good grants
	 * @param adjustments The list of AccountAdjustmentRecords that we want to add to
	 */
	private static void addGoodGrantsFromJsonToAdjustmentsList(JSONObject goodAdjustmentsJsonObject, List<AccountAdjustmentRecord> adjustments) {
	  // Loop through the keys and create objects for them
    Iterator<String> keys = goodAdjustmentsJsonObject.keys();
    while (keys.hasNext()) {
      String goodIdentifier = keys.next();
      try {
        // Non-zero adjustments
        int adjustmentAmount = goodAdjustmentsJsonObject.getInt(goodIdentifier);
        if (adjustmentAmount != 0) {
          AccountAdjustmentRecord adjustment = new AccountAdjustmentRecord(
              adjustmentAmount > 0 ? AccountAdjustmentRecord.Type.GRANT_GOOD
                  : AccountAdjustmentRecord.Type.REMOVE_GOOD, goodIdentifier,
              Math.abs(adjustmentAmount));
          EconomyLog.d(LOG_TAG, "Found good grant: " + adjustment);
          adjustments.add(adjustment);
        }
      } catch (Exception e) {
        EconomyLog.e(LOG_TAG,
            "Could not parse good grant with identifier "
                + goodIdentifier, e);
      }
    }
	}

	public boolean hasTag(String tag) {
		Set<String> tags = getTags();
		// A null tag set simply means the item has no tags.
		return tags != null && tags.contains(tag);
	}

	/*******************************************************************
	 * Getters
	 ******************************************************************/

	/**
	 * Returns the unique code ID associated this item.
	 * 
	 * @return the {@code mCode} string
	 */
	public String getCode() {
		return mCode;
	}

	/**
	 * Returns the readable name for the item.
	 * 
	 * @return the {@code mName} string
	 */
	public String getName() {
		return mName;
	}

	/**
	 * Returns the description/details for the item
	 * 
	 * @return the {@code mDescription} string
	 */
	public String getDescription() {
		return mDescription;
	}

	/**
	 * Returns true if real money is required to purchase this item
	 * 
	 * @return the {@code mRealPurchaseRequired} boolean
	 */
	public boolean isRealPurchaseRequired() {
		return mRealPurchaseRequired;
	}

	/**
	 * Returns true if the item is available for purchase with real money
	 * 
	 * @return the {@code mRealPurchaseAvailable} boolean
	 */
	public boolean isRealPurchaseAvailable() {
		return mRealPurchaseAvailable;
	}

	/**
	 * Returns true if virtual currency is required to purchase this item
	 * 
	 * @return the {@code mVirtualPurchaseRequired} boolean
	 */
	public boolean isVirtualPurchaseRequired() {
		return mVirtualPurchaseRequired;
	}

	/**
	 * Returns true if the item is available for purchase with virtual currency
	 * 
	 * @return the {@code mVirtualPurchaseAvailable} boolean
	 */
	public boolean isVirtualPurchaseAvailable() {
		return mVirtualPurchaseAvailable;
	}

	/**
	 * Returns the unique code ID associated the category this item belongs to
	 * 
	 * @return the {@code mCategoryCode} string
	 */
	public String getCategoryCode() {
		return mCategoryCode;
	}

	/**
	 * Returns the unique code ID associated the campaign this item belongs to
	 * 
	 * @return the {@code mCampaignCode} string
	 */
	public String getCampaignCode() {
		return mCampaignCode;
	}

	/**
	 * Returns the unique code ID of the variant
	 * 
	 * @return the {@code mVariantCode} string
	 */
	public String getVariantCode() {
		return mVariantCode;
	}

	/**
	 * @return the {@code mTags} set
	 */
	public Set<String> getTags() {
		return mTags;
	}

	/**
	 * @return the {@code mXData} JSONObject
	 */
	public JSONObject getXData() {
		return mXData;
	}

	/**
	 * Returns any specific attributes that define how this item works.
	 * 
	 * @return the {@code mStereotype}
	 */
	public Stereotype getStereotype() {
		return mStereotype;
	}
	
	/**
	 * @return the {@code mSku} string
	 */
	public String getSku() {
		return mSku;
	}
	
	/**
	 * Returns the original SKU associated with the item
	 * 
	 * @return the {@code mOriginalSku} string
	 */
	public String getOriginalSku() {
		return mOriginalSku;
	}

	/**
	 * Returns the price with applied discount with real money
	 * 
	 * @return the {@code mPrice} Price object
	 */
	public Price getPrice() {
		return mPrice;
	}

	/**
	 * Returns the original price without any discount with real money
	 * 
	 * @return the {@code mOriginalPrice} Price object
	 */
	public Price getOriginalPrice() {
		return mOriginalPrice;
	}

	/**
	 * Returns the localized real money price with applied discount with real
	 * money
	 * 
	 * @return the {@code mLocalizedPrice} Price object
	 */
	public Price getLocalizedPrice() {
		return mLocalizedPrice;
	}

	/**
	 * Returns the localized original price without any discount with real money
	 * 
	 * @return the {@code mOriginalLocalizedPrice} Price object
	 */
	public Price getOriginalLocalizedPrice() {
		return mOriginalLocalizedPrice;
	}

	/**
	 * @return an unmodifiable {@link java.util.List List} of
	 *         {@link com.meldelix.sdk.economy.model.AccountAdjustmentRecord}
	 *         objects for the item
	 */
	public List<AccountAdjustmentRecord> getAllAdjustments() {
		// This is a read-only view of the live list, not a copy.
		return mAdjustments == null ? null : Collections
				.unmodifiableList(mAdjustments);
	}

	/**
	 * @return a {@link java.util.List List} of
	 *         {@link com.meldelix.sdk.economy.model.AccountAdjustmentRecord}
	 *         objects for the good adjustments ONLY
	 */
	public List<AccountAdjustmentRecord> getGoodAdjustments() {
		List<AccountAdjustmentRecord> goodAdj = new ArrayList<AccountAdjustmentRecord>();
		// mAdjustments must be non-null here. The JSON constructor always sets it; the other
		// constructors take it as given.
		for (AccountAdjustmentRecord rec : mAdjustments) {
			if (rec.isGoodAdjustment()) {
				goodAdj.add(rec);
			}
		}
		return goodAdj;
	}

	/**
	 * @return a {@link java.util.List List} of
	 *         {@link com.meldelix.sdk.economy.model.AccountAdjustmentRecord}
	 *         objects for the currency adjustments ONLY
	 */
	public List<AccountAdjustmentRecord> getCurrencyAdjustments() {
		List<AccountAdjustmentRecord> currencyAdj = new ArrayList<AccountAdjustmentRecord>();
		for (AccountAdjustmentRecord rec : mAdjustments) {
			if (rec.isCurrencyAdjustment()) {
				currencyAdj.add(rec);
			}
		}
		return currencyAdj;
	}

	/**
	 * @return an unmodifiable {@link java.util.List List} of
	 *         {@link com.meldelix.sdk.economy.model.Price} objects for this item
	 *         or {@code null}, if there are none
	 */
	public List<Price> getVirtualPrices() {
		return mVirtualPrices == null ? null : Collections
				.unmodifiableList(mVirtualPrices);
	}

	/**
	 * @return an unmodifiable {@link java.util.List List} of
	 *         {@link com.meldelix.sdk.economy.model.Price} objects for the
	 *         original virtual currency prices for this item or {@code null},
	 *         if there are none
	 */
	public List<Price> getOriginalVirtualPrices() {
		return mOriginalVirtualPrices == null ? null : Collections
				.unmodifiableList(mOriginalVirtualPrices);
	}

	/**
	 * Method to get the first virtual price for the provided virtual
	 * currency
	 * 
	 * @param currencyCode
	 *            the code of the virtual currency desired
	 * @return the virtual currency price if the desired currency matches the
	 *         provided code, otherwise {@code null}
	 */
	public Price getVirtualPrice(String currencyCode) {
		// The first price whose currency code matches wins. The result is null when the list is
		// null or nothing matches.
		if (mVirtualPrices != null) {
			for (Price price : mVirtualPrices) {
				if (price.getCurrencyCode().equals(currencyCode)) {
					return price;
				}
			}
		}
		return null;
	}

	/**
	 * Method to get the original virtual price for the provided virtual
	 * currency
	 * 
	 * @param currencyCode
	 *            the code of the original virtual currency desired
	 * @return the original virtual currency price if the desired currency
	 *         matches the provided code, otherwise {@code null}
	 */
	public Price getOriginalVirtualPrice(String currencyCode) {
		if (mOriginalVirtualPrices != null) {
			for (Price price : mOriginalVirtualPrices) {
				if (price.getCurrencyCode().equals(currencyCode)) {
					return price;
				}
			}
		}
		return null;
	}

	/**
	 * Returns true if the item is free, false otherwise.
	 * 
	 * @return true if the item is free
	 */
	public boolean isFree() {
		return mFree;
	}

	/**
	 * @return the {@code mUpdatedAt} string
	 */
	public String getUpdatedAtAsString() {
		return mUpdatedAt;
	}

	/**
	 * Returns the priority in numeric form.
	 * 
	 * @return the priority
	 */
	public int getPriority() {
		return mPriority;
	}

	/**
	 * @return parsed {@link java.util.Date Date} of the updated at string
	 */
	public Date getUpdatedAt() {
		return DateUtils.dateFromISO8601(mUpdatedAt);
	}

	@Override
	public int compareTo(Item anotherObject) {
		// A null argument sorts before this item. Equal codes compare as 0. Otherwise items order
		// by name, and a null name on this side always gives -1, on the other side 1. Items with
		// different codes but equal names also compare as 0.
		if (anotherObject == null) {
			return 1;
		} else if (anotherObject.equals(this)) {
			return 0;
		}
		return getName() == null ? -1 : anotherObject.getName() == null ? 1 : getName().compareTo(
				anotherObject.getName());
	}

	/*******************************************************************
	 * Setters
	 ******************************************************************/

	/**
	 * sets the category of the item
	 * 
	 * @param category
	 *            the category
	 */
	public void setCategory(final Category category) {
		mCategory = category;
	}

	/**
	 * @return the category
	 */
	public Category getCategory() {
		return mCategory;
	}

	/**
	 * sets the campaign of the item
	 * 
	 * @param campaign
	 *            the campaign
	 */
	public void setCampaign(final Campaign campaign) {
		mCampaign = campaign;
	}

	/**
	 * @return the campaign
	 */
	public Campaign getCampaign() {
		return mCampaign;
	}

	public long getAdjustmentAmount(String code) {
		long result = 0l;
		// Only the first record with a matching code counts. The result is 0 when none matches.
		// mAdjustments must be non-null.
		for (AccountAdjustmentRecord rec : mAdjustments) {
			if (rec.getCode().equals(code)) {
				result = rec.getAmountPlusOrMinus();
				break;
			}
		}
		return result;
	}

	@Override
	public boolean equals(Object o) {
		boolean result;
		if (o == null || !(o instanceof Item)) {
			result = false;
		} else {
			Item item = (Item) o;
			// Equality depends only on the item code, compared without regard to case. Every other
			// field is ignored; use isExactMatch for a field-by-field check.
			result = (this == item) ? true : item.getCode().equalsIgnoreCase(
					getCode());
		}
		return result;
	}

	@Override
	public int hashCode() {
		// Codes that equals matches ignoring case hash alike.
		return HashCodeUtils.hash(23, getCode() == null ? null : getCode().toLowerCase(Locale.US));
	}

	@Override
	public String toString() {
		return "Name:" + mName + "Code:" + mCode + "Description:"
				+ mDescription;
	}

	/**
	 * This compares more fields than equals. It does not look at stereotype, original SKU, variant
	 * code, free, updatedAt or priority.
	 */
	public boolean isExactMatch(final Item item) {
		// Adjustments must match pairwise, in order
		if (mAdjustments != null || item.mAdjustments != null) {
			if (mAdjustments == null || item.mAdjustments == null
					|| mAdjustments.size() != item.mAdjustments.size()) {
				return false;
			}
			for (int i = 0; i < mAdjustments.size(); i++) {
				if (!item.mAdjustments.get(i).isExactMatch(mAdjustments.get(i))) {
					return false;
				}
			}
		}

		boolean itemEquals = EqualsUtils.areEqual(mSku, item.mSku)
				&& EqualsUtils.areEqual(mPrice, item.mPrice)
				&& EqualsUtils.areEqual(mOriginalPrice, item.mOriginalPrice)
				&& EqualsUtils.areEqual(mLocalizedPrice, item.mLocalizedPrice)
				&& EqualsUtils.areEqual(mOriginalLocalizedPrice,
						item.mOriginalLocalizedPrice)
				&& EqualsUtils.areEqual(mCode, item.mCode)
				&& EqualsUtils.areEqual(mName, item.mName)
				&& EqualsUtils.areEqual(mDescription, item.mDescription)
				&& EqualsUtils.areEqual(mVirtualPrices, item.mVirtualPrices)
				&& EqualsUtils.areEqual(mOriginalVirtualPrices,
						item.mOriginalVirtualPrices)
				&& EqualsUtils.areEqual(mRealPurchaseRequired,
						item.mRealPurchaseRequired)
				&& EqualsUtils.areEqual(mRealPurchaseAvailable,
						item.mRealPurchaseAvailable)
				&& EqualsUtils.areEqual(mVirtualPurchaseRequired,
						item.mVirtualPurchaseRequired)
				&& EqualsUtils.areEqual(mVirtualPurchaseAvailable,
						item.mVirtualPurchaseAvailable)
				&& EqualsUtils.areEqual(mTags, item.mTags)
				&& EqualsUtils.areEqual(mCategoryCode, item.mCategoryCode)
				&& EqualsUtils.areEqual(mCampaignCode, item.mCampaignCode)
				&& EqualsUtils.areEqual(mXData, item.mXData);

		if (!itemEquals) {
			return false;
		}

		return true;
	}

	public enum Stereotype {
		PURCHASABLE, REWARD, SPEND, EXCHANGE;

		/**
		 * This compares against the lower-cased toString, so "Reward" or "REWARD" both give
		 * REWARD. Null or unknown input gives PURCHASABLE, never null.
		 */
		public static Stereotype fromString(String stereotype) {
			if (stereotype != null) {
				for (Stereotype s : Stereotype.values()) {
					if (s.toString().equals(stereotype.toLowerCase(Locale.US))) {
						return s;
					}
				}
			}
			return PURCHASABLE;
		}

		@Override
		public String toString() {
			// The output is lower case, so it suits fromString but not valueOf.
			return super.toString().toLowerCase(Locale.US);
		}

		public String toReasonString() {
			String result;
			if (this == PURCHASABLE) {
				result = "purchase";
			} else if (this == REWARD) {
				result = "reward";
			} else if (this == SPEND) {
				result = "spend";
			} else if (this == EXCHANGE) {
				result = "exchange";
			} else {
				// With the current four constants this branch is never reached. A new constant
				// without a matching branch would throw here.
				throw new IllegalStateException("Unknown Reason String: " + this);
			}
			return result;
		}
	}
}
