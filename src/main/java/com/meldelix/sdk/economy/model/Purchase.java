package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;
import com.meldelix.sdk.economy.util.DateUtils;
import com.meldelix.sdk.economy.util.HashCodeUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @function describes a purchase item object.
 * <br/><br/>
 */
public abstract class Purchase implements JsonSerializable, JsonSerializingConstants
{
	//originating item info
	protected String mItemDescription;
	protected String mItemCode;
	protected String mItemVariantCode;
	protected String mItemName;
	protected JSONObject mItemXData; // may be null
	
	//purchase info
	protected int mQuantity = 1;
	protected Date mTimestamp;
	protected String mTransactionIdentifier;
	
	//restore info
	private boolean mIsRestore = false;
	
	/**
	 * Copies the item's descriptive fields and stamps the current time. The transaction identifier
	 * stays null until it is set.
	 */
	protected Purchase(Item item, int quantity)
	{
		this.mItemDescription = item.getDescription();
		this.mItemCode = item.getCode();
		this.mItemVariantCode = item.getVariantCode();
		this.mItemName = item.getName();
		this.mItemXData = item.getXData();
		
		this.mQuantity = quantity;
		this.mTimestamp = new Date();
	}

	protected Purchase(String itemDescription, String itemCode, String itemVariantCode, String itemName, JSONObject itemXData, 
			int quantity, Date timestamp, String transactionIdentifier, boolean isRestore)
	{
		this.mItemDescription = itemDescription;
		this.mItemCode = itemCode;
		this.mItemVariantCode = itemVariantCode;
		this.mItemName = itemName;
		this.mItemXData = itemXData;
		
		this.mQuantity = quantity;
		this.mTimestamp = timestamp;
		this.mTransactionIdentifier = transactionIdentifier;
		this.mIsRestore = isRestore;
	}
	
	/**
	 * Creates a purchase with only the given attributes set; timestamp is the current time.
	 */
	protected Purchase(String transactionIdentifier, JSONObject itemXData, String itemVariantCode)
	{
		this.mTransactionIdentifier = transactionIdentifier;
		this.mItemXData = itemXData;
		this.mTimestamp = new Date();
		this.mItemVariantCode = itemVariantCode;
	}
	
	/**
	 * Build purchase object to JSON object.
	 * 
	 * @param jsonObj object to which purchase attributes should be added.
	 * @return void
	 */
	protected void addToJson(JSONObject jsonObject) throws JSONException
	{
		jsonObject.put("class", this.getClass().getName());
		jsonObject.put("itemDescription", this.mItemDescription);
		jsonObject.put("itemCode", this.mItemCode);
		jsonObject.put("itemVariantCode", this.mItemVariantCode);
		jsonObject.put("itemName", this.mItemName);
		// org.json drops a key whose value is null, so a null itemXData or transaction identifier
		// is not written at all.
		jsonObject.put("itemXData", this.mItemXData);
		jsonObject.put("quantity", this.mQuantity);
		jsonObject.put("timestamp", DateUtils.dateToISO8601(this.mTimestamp));
		jsonObject.put("transactionIdentifier", this.mTransactionIdentifier);
		jsonObject.put("isRestore", this.mIsRestore);
	}
	
	/**
	 * Method sets own purchase attributes from JSON values.
	 * 
	 * @param jsonObj object from which to retrieve attribute values.
	 * @return void
	 */
	protected void setFieldsFromJson(JSONObject jsonObj) throws JSONException
	{
		// The item fields are optional and become null when absent. Quantity, timestamp,
		// transaction identifier and isRestore are required, and a missing one throws
		// JSONException.
		this.mItemDescription = jsonObj.optString("itemDescription", null);
		this.mItemCode = jsonObj.optString("itemCode", null);
		this.mItemName = jsonObj.optString("itemName", null);
		this.mItemVariantCode = jsonObj.optString("itemVariantCode", null);
		this.mItemXData = jsonObj.optJSONObject("itemXData");
		
		this.mQuantity = jsonObj.getInt("quantity");
		this.mTimestamp = DateUtils.dateFromISO8601(jsonObj.getString("timestamp"));
		this.mTransactionIdentifier = jsonObj.getString("transactionIdentifier");
		
		this.mIsRestore = jsonObj.getBoolean("isRestore");
	}
	
	/**
	 * Assigns JSON object.
	 * 
	 * @param jsonObj JSON object to assign to this.
	 * @return Purchase new/updated purchase.
	 */
	public static Purchase fromJsonObject(JSONObject jsonObj) throws JSONException
	{
		Purchase purchase;
		// Dispatches on the "class" name written by addToJson. Any other name goes to
		// VirtualPurchase, so renaming or moving RealMoneyPurchase sends its stored JSON down the
		// wrong path.
		String itemClass = jsonObj.getString("class");
		if (itemClass.equals(RealMoneyPurchase.class.getName()))
		{
			purchase = RealMoneyPurchase.fromJson(jsonObj);
		}
		else
		{
			purchase = VirtualPurchase.fromJson(jsonObj);			
		}
		
		return purchase;
	}
	
	/**
	 * Assigns JSON String.
	 * 
	 * @param jsonString String to assign to this.
	 * @return Purchase new/updated purchase.
	 */
	public static Purchase fromJsonString(String jsonString) throws JSONException
	{
		JSONObject jsonObj = new JSONObject(jsonString);
		return Purchase.fromJsonObject(jsonObj);
	}
	
	/**
	 * Gets Item code.
	 * 
	 * @return Item code.
	 */
	public String getItemCode()
	{
		return this.mItemCode;
	}

	/**
	 * Retrieve item name.
	 * 
	 * @return Item name.
	 */
	public String getItemName()
	{
		return this.mItemName;
	}

	/**
	 * Fetch item description.
	 * 
	 * @return Item description.
	 */
	public String getItemDescription()
	{
		return this.mItemDescription;
	}
		
	/**
	 * Lookup quantity in attribute.
	 * 
	 * @return A quantity.
	 */
	public int getQuantity()
	{
		return this.mQuantity;
	}

	/**
	 * Fetch timestamp.
	 * 
	 * @return The purchase timestamp.
	 */
	public Date getTimestamp()
	{
		return this.mTimestamp;
	}
	
	/**
	 * Set a transaction identifier.
	 * 
	 * @param transactionIdentifier - identifies the transaction.
	 * @return void
	 */
	public void setTransactionIdentifier(String transactionIdentifier)
	{
		this.mTransactionIdentifier = transactionIdentifier;
	}
	
	/**
	 * Fetch transaction ID.
	 * 
	 * @return Transactionidentifier.
	 */
	public String getTransactionIdentifier()
	{
		return this.mTransactionIdentifier;
	}
	
	/**
	 * Lookup item's extended data.
	 * 
	 * @return An object of type JSONObject
	 */
	public JSONObject getItemXData()
	{
		return this.mItemXData;
	}

	/**
	 * Fetches item's variant code.
	 * 
	 * @return The items variant code.
	 */
	public String getItemVariantCode()
	{
		return this.mItemVariantCode;
	}

	/**
	 * Set restore mode.
	 * 
	 * @param isRestore - whether this purchase is a restore.
	 * @return Void.
	 */
	public void setIsRestore(boolean isRestore)
	{
		this.mIsRestore = isRestore;
	}
	
	/**
	 * Check for restore mode.
	 * 
	 * @return boolen.
	 */
	public boolean isRestore()
	{
		return this.mIsRestore;
	}
	
	/**
	 * Comparator: Check if with equal transaction ID.
	 * 
	 * @return Whether obj being compared, is equal to current object.
	 * @param Object two be compared.
	 */	
	@Override
	public boolean equals(Object obj )
	{
	  if ((obj != null) && (obj instanceof Purchase))
	  {
	    Purchase fd = (Purchase)obj;
	    if ( this == fd )
	    {
	      return true;
	    }
	    // Two purchases are equal when their transaction identifiers match, ignoring case. No
	    // other field is compared.
	    return ( fd.getTransactionIdentifier().equalsIgnoreCase( this.getTransactionIdentifier() ) );
	  }
	  else
	  {
		 return false;
	  }
	}
	
	/**
	 *Override the hash method to determine a hash value for the current object.
	 * 
	 * @return int Hash Value.
	 */
	@Override
	public int hashCode()
	{
		// The hash depends only on the transaction identifier.
		return HashCodeUtils.hash( 23, this.getTransactionIdentifier() );
	}

	/**
	 *String to be printed out when printing the string of remote attributes.
	 * 
	 * @return String information. 
	 */
	@Override
	public String toString()
	{
		return "Item Name:"+this.mItemName+"Item Code:"+this.mItemCode+"Transaction Id:"+this.mTransactionIdentifier+
				"Item Description:"+this.mItemDescription;
	}

	public abstract String getItemSku();
}
