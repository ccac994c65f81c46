package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.stores.google.payments.BillingConstants;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @function describes purchases fulfilled by real money transactions
 * <br/><br/>
 */
public class RealMoneyPurchase extends Purchase {

	//serialized attributes
	private String mItemSku;
	/**
	 * Both prices start as zero US dollars of real money. Only constructors that assign them
	 * replace this, and those may assign null.
	 */
	private Price mItemPrice = Price.getDefaultPriceObject(); //default price
	private Price mItemLocalizedPrice = Price.getDefaultPriceObject();
	
	/**
	 * Constructors that skip these fields keep the empty strings. Values read back by fromJson
	 * become null instead when the key is absent.
	 */
	private String mReceiptData = ""; //default to an empty string
	private String mReceiptSignature = ""; //default to an empty string
	private String mReceiptUser;
	
	protected String mDeveloperPayload = ""; //default to an empty string
	
	private String mNotificationId;
	/**
	 * PURCHASED is kept only by constructors that do not pass a state.
	 */
	private BillingConstants.PurchaseState mPurchaseState = BillingConstants.PurchaseState.PURCHASED; //default state
	
	private int mStartId;
	
	/**
	 * Constructor used by the deserialize function.  This SHOULD NOT be accessible outside this class.
	 */
	private RealMoneyPurchase(String itemSku, Price itemRealPrice, Price itemLocalizedRealPrice, String receiptData, String receiptSignature, String receiptUser, String developerPayload, String notificationId, BillingConstants.PurchaseState purchaseState, int startId)
	{
		// Base fields start null here apart from the current-time timestamp. fromJson fills them
		// from JSON right after construction.
		super(null, null, null);
		this.mItemSku = itemSku;
		this.mItemPrice = itemRealPrice;
		this.mItemLocalizedPrice = itemLocalizedRealPrice;
		this.mReceiptData = receiptData;
		this.mReceiptSignature = receiptSignature;
		this.mReceiptUser = receiptUser;
		this.mDeveloperPayload = developerPayload;
		this.mNotificationId = notificationId;
		this.mPurchaseState = purchaseState;
		this.mStartId = startId;
	}
	
	/** 
	 * Constructor is used when you want to create a new instance.
	 */
	public RealMoneyPurchase(String itemCode, String itemVariantCode, String itemName, String itemDescription, int quantity, Date timestamp, String transactionIdentifier, JSONObject itemXData, boolean isRestore,
			String itemSku, Price itemRealPrice, Price itemLocalizedRealPrice, String receiptData, String receiptSignature, String developerPayload, String notificationId, BillingConstants.PurchaseState purchaseState, String receiptUser)
	{
		super(itemDescription, itemCode, itemVariantCode, itemName, itemXData, quantity, timestamp, transactionIdentifier, isRestore);
		this.mItemSku = itemSku;
		this.mItemPrice = itemRealPrice;
		this.mItemLocalizedPrice = itemLocalizedRealPrice;
		this.mReceiptData = receiptData;
		this.mReceiptSignature = receiptSignature;
		this.mReceiptUser = receiptUser;
		this.mDeveloperPayload = developerPayload;
		this.mNotificationId = notificationId;
		this.mPurchaseState = purchaseState;
	}

	/**
	 * Creates a purchase with only the given attributes set.
	 */
	public RealMoneyPurchase(String itemSku, String itemVariantCode, String transactionIdentifier, JSONObject itemXData, String signature, String receiptUser)
	{
		super(transactionIdentifier, itemXData, itemVariantCode);
		this.mItemSku = itemSku;
		this.mReceiptSignature = signature;
		this.mReceiptUser = receiptUser;
	}

	/**
	 * Creates a purchase from signed receipt fields.
	 */
	public RealMoneyPurchase(String itemSku, String itemVariantCode, int quantity, Date timestamp, String developerPayload, String signedData, String signature, String transactionIdentifier, String notificationId, BillingConstants.PurchaseState purchaseState) {
		// Delegates for sku, variant, transaction identifier and signature, then overrides the
		// rest. Receipt user and itemXData stay null.
		this(itemSku, itemVariantCode, transactionIdentifier, null, signature, null);
		this.mQuantity = quantity;
		this.mTimestamp = timestamp;
		this.mDeveloperPayload = developerPayload;
		this.mReceiptData = signedData;
		this.mNotificationId = notificationId;
		this.mPurchaseState = purchaseState;
	}

	
	/******************************
	 * JSON Serialize/Deserialize
	 ******************************/

	/**
	 * Builds RealMoneyPurchase object to a JSON object.
	 * 
	 * @return JSONObject RealMoneyPurchase object.
	 */
	@Override
	public JSONObject toJsonObject() throws JSONException {
		JSONObject json = new JSONObject();
		super.addToJson(json);
		
		json.put("itemProcessorSku", this.mItemSku);
		// A null price is left out of the JSON. On reading, optJSONObject and Price.fromJsonObject
		// turn the absent key back into null.
		json.put("itemPrice", this.mItemPrice != null ? this.mItemPrice.toJsonObject() : null);
		json.put("itemLocalizedPrice", this.mItemLocalizedPrice != null ? this.mItemLocalizedPrice.toJsonObject() : null);
		json.put("receiptData", this.mReceiptData);
		json.put("receiptSignature", this.mReceiptSignature);
		json.put("receiptUser", this.mReceiptUser);
		json.put("developerPayload", this.mDeveloperPayload);
		json.put("notificationId", this.mNotificationId);
		// The state is stored by constant name. Renaming a PurchaseState constant makes valueOf
		// throw IllegalArgumentException for stored purchases.
		json.put("purchaseState", this.mPurchaseState.name());
		json.put("startId", this.mStartId);
		
		return json;
	}

	/**
	 * Builds RealMoneyPurchase object to a JSON string.
	 * 
	 * @return String JSON string.
	 */
	@Override
	public String toJsonString() throws JSONException {
		return this.toJsonObject().toString();
	}

	/**
	 * Builds a real money purchase from a JSON object.
	 * 
	 * @param JSONObject object to be built.
	 * @return RealMoneyPurchase new/updated object.
	 */
	static RealMoneyPurchase fromJson(JSONObject json) throws JSONException
	{
		// The sku is stored under "itemProcessorSku" and is the only required key read here.
		String itemSku = json.getString("itemProcessorSku");
		Price itemPrice = Price.fromJsonObject(json.optJSONObject("itemPrice"));
		Price itemLocalizedPrice = Price.fromJsonObject(json.optJSONObject("itemLocalizedPrice"));
		// Absent keys become null, not the empty-string defaults the fields are declared with.
		String receiptData = json.optString("receiptData", null);
		String receiptSignature = json.optString("receiptSignature", null);
		String receiptUser = json.optString("receiptUser", null);
		String developerPayload = json.optString("developerPayload", null);
		String notificationId = json.optString("notificationId", null);
		BillingConstants.PurchaseState purchaseState = null;
		// The state stays null when the key is absent.
		if (json.optString("purchaseState", null) != null)
		{
			purchaseState = BillingConstants.PurchaseState.valueOf(json.getString("purchaseState"));
		}
		// startId defaults to 0 when absent.
		int startId = json.optInt("startId");

		RealMoneyPurchase purchase = new RealMoneyPurchase(itemSku, itemPrice, itemLocalizedPrice, receiptData, receiptSignature, receiptUser, developerPayload, notificationId, purchaseState, startId);
		// This must come after construction, because the private constructor leaves the base
		// fields null or set to the current time.
		purchase.setFieldsFromJson(json);

		return purchase;
	}

	/**
	 * Assigns item attributes to RealMoneyPurchase.
	 * 
	 * @param item Item object from which to retrieve attributes.
	 * @return void
	 */
	public void populatePurchaseFromItem(Item item)
	{
		// A null item changes nothing. Quantity, timestamp, transaction identifier and receipt
		// fields are never touched here.
		if(item != null)
		{
			this.mItemSku = item.getSku();
			
			this.mItemVariantCode = item.getVariantCode();
			
			this.mItemPrice = item.getPrice();
			this.mItemLocalizedPrice = item.getLocalizedPrice();
	
			//Purchase attributes
			this.mItemCode = item.getCode();
			this.mItemName = item.getName();
			this.mItemDescription = item.getDescription();
			this.mItemXData = item.getXData();
		}
	}

	/**
	 * Add purchase details to own object.
	 * 
	 * @param itemCode code of item.
	 * @param transactionIdentifier transaction identifier.
	 * @param timestamp time of the purchase.
	 * @param developerPayload developer payload retrieved from google receipt.
	 * @param receiptData receipt data retrieved from google receipt.
	 * @param receiptSignature signed receipt signature retrieved from google.
	 * @return void
	 */
	public void populatePurchaseDetails(String itemCode, String transactionIdentifier, Date timestamp, String developerPayload, String receiptData, String receiptSignature)
	{
		// Sku, prices, name and description are left as they were.
		this.mItemCode = itemCode;
		this.mTransactionIdentifier = transactionIdentifier;
		this.mTimestamp = timestamp;
		this.mDeveloperPayload = developerPayload;
		this.mReceiptData = receiptData;
		this.mReceiptSignature = receiptSignature;
	}
	
	/**
	 * Retrieves item price from object.
	 * 
	 * @return item price.
	 */
	public Price getItemPrice()
	{
		return this.mItemPrice;
	}
	
	/**
	 * Retrieves item localized price from object.
	 * 
	 * @return localized item price.
	 */	
	public Price getItemLocalizedPrice()
	{
		return this.mItemLocalizedPrice;
	}
	
	/**
	 * Retrieves developer payload from google receipt.
	 * 
	 * @return developer payload.
	 */
	public String getDeveloperPayload()
	{
		return this.mDeveloperPayload;
	}

	/**
	 * Retrieves receipt data from google receipt.
	 * 
	 * @return receipt data.
	 */

	public String getReceiptData()
	{
		return this.mReceiptData;
	}
	
	/**
	 * Retrieves receipt signature from google.
	 * 
	 * @return signed receipt.
	 */
	public String getReceiptSignature()
	{
		return this.mReceiptSignature;
	}

	/**
	 * Retrieves receipt user from object's receipt user attribute.
	 * 
	 * @return receipt user.
	 */
	public String getReceiptUser()
	{
		return this.mReceiptUser;
	}

	/**
	 * Retrieves user's notification id.
	 * 
	 * @return notification id.
	 */
	public String getNotificationId() {
		return this.mNotificationId;
	}

	/**
	 * Retrieves purchase state object attribute.
	 * 
	 * @return purchase state.
	 */
	public BillingConstants.PurchaseState getPurchaseState() {
		return this.mPurchaseState;
	}
	
	/**
	 * Retrieves object start id.
	 * 
	 * @return startid
	 */
	public int getStartId() {
		return this.mStartId;
	}

	/**
	 * Assigns start id for purchase.
	 * 
	 * @param startId - id for the purchase
	 * @return void
	 */
	public void setStartId(int startId) {
		this.mStartId = startId;
	}

	/**
	 * Retrieves object Item SKU attribute.
	 * @return Object Item SKU.
	 */
	@Override
	public String getItemSku()
	{
		return this.mItemSku;
	}
	
}
