/*
 * Represents a message sent to a player, carrying currency and good adjustment records, and
 * converts it to and from JSON with org.json. toJsonObject writes each field under a fixed key,
 * and fromJsonObject reads the same keys back into the constructor. The type is stored as a
 * one-based number and decoded by array index, so both directions depend on the enum's declaration
 * order. Equality and hashing use only the code, ignoring case. The acknowledged flag is the one
 * field that can change after construction.
 */
package com.meldelix.sdk.economy.model;

import com.meldelix.sdk.economy.model.json.JsonSerializable;
import com.meldelix.sdk.economy.model.json.JsonSerializingConstants;
import com.meldelix.sdk.economy.model.json.JsonSerializingHelper;
import com.meldelix.sdk.economy.util.DateUtils;
import com.meldelix.sdk.economy.util.HashCodeUtils;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerMessage implements JsonSerializingConstants, JsonSerializable {

	public enum PlayerMessageType {
		GLOBAL_GRANT, PLAYER_TRANSFER, PLAYER_GIFT, MANUAL_ADJUSTMENT;

		/**
		 * Matches names case-insensitively, so "player_gift" gives PLAYER_GIFT; a null or
		 * unmatched name yields MANUAL_ADJUSTMENT rather than null.
		 */
		public static PlayerMessageType fromString(String name){
			if (name != null) {
				PlayerMessageType[] types = PlayerMessageType.values();
				for (PlayerMessageType type: types){
					if (type.toString().toLowerCase(Locale.US).equals(name.toLowerCase(Locale.US))) {
						return type;
					}
				}
			}
			return PlayerMessageType.MANUAL_ADJUSTMENT;
		}
	}

	private String mCode;
	private PlayerMessageType mType;
	private Date mDate;
	private String mTitle;
	private String mMessage;
	private int mSenderSnid;
	private long mSenderZid;
	private List<AccountAdjustmentRecord> mCurrencyAdjustments;
	private List<AccountAdjustmentRecord> mGoodAdjustments;
	private boolean mAcknowledged;
	
	/**
	 * The lists and date are stored as passed, so the caller and this message share them.
	 */
	public PlayerMessage(String code, PlayerMessageType type, Date date, String title, String message, int senderSnid, long senderZid, List<AccountAdjustmentRecord> currencyAdjust, List<AccountAdjustmentRecord> goodAdjust, boolean ack){
		mCode = code;
		mType = type;
		mDate = date;
		mTitle = title;
		mMessage = message;
		mSenderSnid = senderSnid;
		mSenderZid = senderZid;
		mCurrencyAdjustments = currencyAdjust;
		mGoodAdjustments = goodAdjust;
		mAcknowledged = ack;
	}
	
	public String getCode(){
		return mCode;
	}
	
	public Date getDate(){
		return mDate;
	}
	
	public PlayerMessageType getType(){
		return mType;
	}
	
	public String getTitle(){
		return mTitle;
	}
	
	public String getMessage(){
		return mMessage;
	}
	
	public boolean isAcknowledged(){
		return mAcknowledged;
	}
	
	public int getSenderSnid(){
		return mSenderSnid;
	}
	
	public long getSenderZid(){
		return mSenderZid;
	}
	
	public List<AccountAdjustmentRecord> getCurrencyAdjustments(){
		return mCurrencyAdjustments;
	}
	
	public List<AccountAdjustmentRecord> getGoodAdjustments(){
		return mGoodAdjustments;
	}
	
	/**
	 * Lets a client mark the message as seen; toJsonObject then writes the new value under
	 * "acknowledged".
	 */
	public void setAcknowledged(boolean ack){
		mAcknowledged = ack;
	}
	
	@Override
	public String toJsonString() throws JSONException {
		return this.toJsonObject().toString();
	}

	@Override
	public JSONObject toJsonObject() throws JSONException {
		JSONObject json = new JSONObject();
		// fromJsonObject does not read the "class" entry.
		json.put("class", this.getClass().getName());
		json.put("code", this.mCode);
		json.put("title", this.mTitle);
		json.put("date", DateUtils.dateToISO8601(this.mDate));
		json.put("message", this.mMessage);
		// Writes a one-based position: GLOBAL_GRANT is 1 and MANUAL_ADJUSTMENT is 4. Reordering or
		// inserting constants changes what stored numbers decode to.
		json.put("type", this.mType.ordinal()+1);
		json.put("senderSnid", this.mSenderSnid);
		json.put("senderZid", this.mSenderZid);
		json.put("currencyAdjustments", JsonSerializingHelper.adjustmentsToJsonArray(this.mCurrencyAdjustments));
		json.put("goodAdjustments", JsonSerializingHelper.adjustmentsToJsonArray(this.mGoodAdjustments));
		json.put("acknowledged", this.mAcknowledged);
		return json;
	}

	public static PlayerMessage fromJsonString(String jsonString) throws JSONException {
		JSONObject jsonObj = new JSONObject(jsonString);
		return PlayerMessage.fromJsonObject(jsonObj);
	}

	public static PlayerMessage fromJsonObject(JSONObject jsonObj) throws JSONException {
		String code = jsonObj.getString("code");
		// Inverts the one-based encoding: 2 gives values()[1], PLAYER_TRANSFER. A number outside 1
		// to 4 throws ArrayIndexOutOfBoundsException rather than JSONException.
		PlayerMessageType type = PlayerMessageType.values()[jsonObj.getInt("type")-1];
		String title = jsonObj.getString("title");
		String message = jsonObj.getString("message");
		Date date = DateUtils.dateFromISO8601(jsonObj.getString("date"));
		// Only the sender ids are optional and default to 0; each other key is read with a get
		// method, which throws JSONException when the key is absent.
		int senderSnid = jsonObj.optInt("senderSnid", 0);
		long senderZid = jsonObj.optLong("senderZid", 0);
		List<AccountAdjustmentRecord> currencyAdjustments = JsonSerializingHelper.adjustmentsFromJsonArray(jsonObj.getJSONArray("currencyAdjustments"));
		List<AccountAdjustmentRecord> goodAdjustments = JsonSerializingHelper.adjustmentsFromJsonArray(jsonObj.getJSONArray("goodAdjustments"));
		boolean acknowledged = jsonObj.getBoolean("acknowledged");
		return new PlayerMessage(code, type, date, title, message, senderSnid, senderZid, currencyAdjustments, goodAdjustments, acknowledged);
	}
	
	@Override
	public boolean equals(Object obj )
	{
	  if ((obj != null) && (obj instanceof PlayerMessage))
	  {
	    PlayerMessage fd = (PlayerMessage)obj;
	    if ( this == fd )
	    {
	      return true;
	    }
	    // Only the code decides equality, so messages coded "A1" and "a1" are equal even if every
	    // other field differs.
	    return ( fd.getCode().equalsIgnoreCase( this.getCode()) );
	  }
	  else
	  {
	    return false;
	  }
	}
	
	@Override
	public int hashCode()
	{
		// The hash depends only on the code, ignoring case as equals does.
		return HashCodeUtils.hash( 23, this.getCode() == null ? null : this.getCode().toLowerCase( Locale.US ) );
	}

	/**
	 * Joins the fields with labels but no separators, for example "Title:HiCode:A1Message:text".
	 */
	@Override
	public String toString()
	{
		return "Title:"+this.mTitle+"Code:"+this.mCode+"Message:"+this.mMessage;
	}
}
