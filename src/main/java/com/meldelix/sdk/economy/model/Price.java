package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.localstorage.LocalStorage;
import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;
import com.meldelix.sdk.economy.util.HashCodeUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @function describes the price and currency of a given item.
 * <br/><br/>
 * PROPERTIES:<br/>
 * <ul>
 * <li> mPrice - price of item.
 * <li> mCurrencyCode - currencyCode of item.
 * </ul>
 */
public class Price implements JsonSerializable,JsonSerializingConstants
{	
	protected double mPrice;
	protected String mCurrencyCode;
	protected boolean mIsRealMoney;
	
	/**
	 * The default is zero US dollars of real money, which getPriceDisplayString shows as "FREE".
	 */
	public static Price getDefaultPriceObject(){
		return new Price(0,"USD",true);
	}
	
	public Price(double price, String currencyCode, boolean isRealMoney) {
		mPrice = price;
		mCurrencyCode = currencyCode;
		mIsRealMoney = isRealMoney;
	}

	/**
	 * Builds a JSON object from this price.
	 * 
	 * @return JSONObject price object.
	 */
	@Override
	public JSONObject toJsonObject() throws JSONException {
		JSONObject json = new JSONObject();

		json.put("class", this.getClass().getName());
		json.put("code", this.mCurrencyCode);
		json.put("price", this.mPrice);
		json.put("isRealMoney", this.mIsRealMoney);
		return json;
	}

	/**
	 * Builds a JSON string from this price.
	 * 
	 * @return String JSON string.
	 */
	@Override
	public String toJsonString() throws JSONException {
		return this.toJsonObject().toString();
	}
		
	/**
	 * Assigns JSONObject.
	 * 
	 * @param JSONObject to assign to this.
	 * @return Price new/updated Price.
	 */
	public static Price fromJsonObject(JSONObject jsonObj) throws JSONException {
		
		Price price = null;
		
		// A null object gives a null price, so a value from optJSONObject can be passed straight
		// in.
		if (jsonObj != null) {

			String code = jsonObj.getString("code");
			double priceDouble = jsonObj.getDouble("price");
			boolean isRealMoney = jsonObj.getBoolean("isRealMoney");
			
			price = new Price(priceDouble, code, isRealMoney);
		}
		
		return price;
	}
	
	/**
	 * Assigns a JSON string.
	 * 
	 * @param jsonString String to assign to this.
	 * @return Price new/updated Price.
	 */
	public static Price fromJsonString(String jsonString) throws JSONException {

		Price price = null;

		// A null or empty string gives a null price instead of a parse error.
		if ( (jsonString != null) && (jsonString.length() != 0) ) {
			JSONObject jsonObj = new JSONObject(jsonString);
			price = Price.fromJsonObject(jsonObj);
		}
		return price;
	}
	
	/**
	 * Get complete currency object.
	 * 
	 *@return Currency returned currency.
	 */
	public Currency getCurrency()
	{
		Currency currency=null;
		// Only virtual prices are looked up in the in-memory currency cache. Real-money prices
		// always get null.
		if(this.mCurrencyCode !=null && !mIsRealMoney)
		 currency = LocalStorage.getInstance().getInMemoryCache().getCurrency(this.mCurrencyCode);
		return currency;
	}

	/**
	 * Gets currency code attribute.
	 * 
	 * @return String returned currency code.
	 */
	public String getCurrencyCode() {
		return this.mCurrencyCode;
	}
	
	/**
	 * Gets price data in double.
	 * 
	 * @return double price.
	 */
	public double getPriceAsDouble()
	{
		return this.mPrice;
	}
	
	/**
	 * Get String containing price information.
	 * 
	 * @return String price descriptor.
	 */
	public String getPriceDisplayString(){
		
		String displayString="";
		
		// Zero is checked first, so a zero price reads "FREE" whatever its currency.
		if (this.mPrice == 0) 
		{
			displayString="FREE";
		}
		else 
		if (this.isRealMoney() == true)
		{
			displayString= Double.toString(this.mPrice)+" "+this.mCurrencyCode;
		}
		else
		{
			int valueInt;
			
			// Virtual amounts are truncated. 2.9 shows as "2" with the plural name, and 1.0 uses
			// the singular name.
			valueInt = (int)this.mPrice;
			
			// A currency missing from the cache shows its code.
			Currency currency = this.getCurrency();
			if(currency == null)
			{
				displayString = Integer.toString(valueInt)+" "+this.mCurrencyCode;
			}
			else if(valueInt == 1)
			{
				displayString = Integer.toString(valueInt)+" "+currency.getNameSingular();
			}
			else
			{
				displayString = Integer.toString(valueInt)+" "+currency.getNamePlural();
			}
		}
		
		return displayString;
	}
	
	/**
	 * Determine whether price is real money.
	 * 
	 * @return boolen is price real money.
	 */
	public boolean isRealMoney()
	{
		return this.mIsRealMoney;
	}
	
	@Override
	public boolean equals(Object obj )
	{
	  if ((obj != null) && (obj instanceof Price))
	  {
	    Price fd = (Price)obj;
	    if ( this == fd )
	    {
	      return true;
	    }
	    // Compares the amount exactly and the currency code ignoring case. isRealMoney is not
	    // compared.
	    return ((fd.getPriceAsDouble() == this.getPriceAsDouble()) && (fd.mCurrencyCode.equalsIgnoreCase( this.mCurrencyCode ) ));
	  }
	  else
	  {
	    return false;
	  }
	}
	
	@Override
	public int hashCode()
	{
		// Hashes what equals compares: the amount and the currency code, ignoring case.
		return HashCodeUtils.hash( HashCodeUtils.hash( 23, this.getPriceAsDouble() ),
				this.mCurrencyCode == null ? null : this.mCurrencyCode.toLowerCase( Locale.US ) );
	}

	@Override
	public String toString()
	{
		return "["+this.getClass().getSimpleName()+" (price: "+this.mPrice+"; currencyCode: "+this.mCurrencyCode+"; isRealMoney: "+this.mIsRealMoney+")]";
	}
}
