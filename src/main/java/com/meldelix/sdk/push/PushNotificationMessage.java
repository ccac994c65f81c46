/*
 * Holds one push notification, either built by a sender through setters and addVarData/addAppData,
 * or parsed from a received Bundle whose 'payload' string is JSON. Parsing reads the text, badge,
 * sound and expiry from the payload's android object and keeps every other top-level key as app
 * data. PushNotificationManager.convertToMessageBody reads the same getters to build an outgoing
 * body, using its own key names.
 */
package com.meldelix.sdk.push;

import android.os.Bundle;

import com.meldelix.core.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationMessage {
    
    /**
     * Tag for logging failures in addKeyValue.
     */
    private final String TAG = PushNotificationMessage.class.getSimpleName();
    
    // @formatter:off   // XCode format grouping string more vertical space then necessary
    
    // Constants used to parse payload data
    private final String BUNDLE_KEY_PAYLOAD = "payload";
    private final String BUNDLE_KEY_FROM = "from";
    private final String BUNDLE_KEY_COLLAPSE_KEY = "collapse_key";
    private final String PAYLOAD_JSON_KEY_ANDROID = "android";
    private final String PAYLOAD_JSON_KEY_ALERT = "alert";
    private final String PAYLOAD_JSON_KEY_BADGE_COUNT = "badge";
    private final String PAYLOAD_JSON_KEY_SOUND = "sound";
    private final String PAYLOAD_JSON_KEY_EXPIRY = "expiry";

    // @formatter:on
    
    // Internal members that will make up the JSON request
    private String mMessage;
    private int mBadgeCount;
    /**
     * Zero means no expiry: parsing defaults to it, and outgoing bodies leave it out.
     */
    private long mExpiry;
    private String mSound;
    /**
     * Not set by Bundle parsing, so a received message reports 0 unless setMessageType is called.
     */
    private int mMessageType;
    private JSONObject mTemplateVariables;
    /**
     * For a parsed message, this is the payload object with its android entry removed.
     */
    private JSONObject mAppData;
    /**
     * Null unless the received Bundle carried 'from'.
     */
    private String mFromSenderId = null;
    /**
     * Null unless the received Bundle carried 'collapse_key'.
     */
    private String mCollapseKey = null;
    
    public PushNotificationMessage() {
    }
    
    /**
     * Throws IllegalArgumentException when payload is missing, and JSONException when the payload
     * is not valid JSON or lacks android or alert.
     */
    public PushNotificationMessage(Bundle messageObject) throws JSONException {
        // @formatter:off   // XCode format grouping string more vertical space then necessary

        if(!messageObject.containsKey(BUNDLE_KEY_PAYLOAD)) {
            throw new IllegalArgumentException("Bundle in C2DM message extra did not contain expected key "
                    + BUNDLE_KEY_PAYLOAD);
        }

        String payload = messageObject.getString(BUNDLE_KEY_PAYLOAD);
        
        JSONObject payloadJson = new JSONObject(payload);
        this.parseFromJson(payloadJson);

        // Optional extras; absent keys leave these fields null.
        if(messageObject.containsKey(BUNDLE_KEY_FROM)) {
            mFromSenderId = messageObject.getString(BUNDLE_KEY_FROM);
        }

        if(messageObject.containsKey(BUNDLE_KEY_COLLAPSE_KEY)) {
            mCollapseKey = messageObject.getString(BUNDLE_KEY_COLLAPSE_KEY);
        }
        
        // @formatter:on
    }
    
    // @formatter:off   // XCode format grouping string more vertical space then necessary

    private void parseFromJson(JSONObject messageObject) throws JSONException {
        
        // getJSONObject and getString throw when android or alert is missing, while badge, expiry
        // and sound fall back to 0, 0 and an empty string. Example: {android:{alert:'Hi',
        // badge:2}, level:'7'} yields message 'Hi', badge 2, expiry 0, sound '' and app data
        // {level:'7'}.
        JSONObject android = messageObject.getJSONObject(PAYLOAD_JSON_KEY_ANDROID);

        mMessage = android.getString(PAYLOAD_JSON_KEY_ALERT);
        mBadgeCount = android.optInt(PAYLOAD_JSON_KEY_BADGE_COUNT, 0);
        mExpiry = android.optLong(PAYLOAD_JSON_KEY_EXPIRY, 0);
        mSound = android.optString(PAYLOAD_JSON_KEY_SOUND, "");
        
        // Clean up before saving the object
        messageObject.remove(PAYLOAD_JSON_KEY_ANDROID);

        // The payload object itself becomes the app data, so later addAppData calls add to it.
        mAppData = messageObject;
    }
    
    // @formatter:on
    
    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String mMessage) {
        this.mMessage = mMessage;
    }
    
    public int getBadgeCount() {
        return mBadgeCount;
    }
    
    public void setBadgeCount(int badgeCount) {
        mBadgeCount = badgeCount;
    }
    
    public long getExpiry() {
        return mExpiry;
    }
    
    public void setExpiry(long mExpiry) {
        this.mExpiry = mExpiry;
    }
    
    public String getSound() {
        return mSound;
    }
    
    public void setSound(String mSound) {
        this.mSound = mSound;
    }
    
    public int getMessageType() {
        return mMessageType;
    }
    
    public void setMessageType(int messageId) {
        mMessageType = messageId;
    }
    
    public void setTemplateVariables(JSONObject vars) {
        mTemplateVariables = vars;
    }

    public JSONObject getTemplateVariables() {
        return mTemplateVariables;
    }
    
    public JSONObject getAppData() {
        return mAppData;
    }

    public void setAppData(JSONObject mAppData) {
        this.mAppData = mAppData;
    }

    public String getFromSenderId() {
        return mFromSenderId;
    }

    public String getCollapseKey() {
        return mCollapseKey;
    }

    /**
     * A JSONException is logged, not thrown, so the add* methods never report a failure to
     * callers.
     */
    private void addKeyValue(JSONObject o, String key, String value) {
        
        try {
            o.put(key, value);
        } catch(JSONException e) {
            Log.e(TAG, "Unable to set '" + value + "' on key '" + key + "' for object '" + o + "': " + e.getMessage());
        }
    }
    
    public void addVarData(String key, String value) {
        
        // Created on first use, so a message without variables keeps null and the outgoing body
        // has no vars entry.
        if(mTemplateVariables == null) {
            mTemplateVariables = new JSONObject();
        }

        this.addKeyValue(mTemplateVariables, key, value);
    }

    public void addAppData(String key, String value) {
        
        // Created on first use; for a parsed message, new keys are added alongside the received
        // app data.
        if(mAppData == null) {
            mAppData = new JSONObject();
        }

        this.addKeyValue(mAppData, key, value);
    }

}
