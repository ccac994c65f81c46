/*
 * Holds one sync event as three JSON fields mapped by Gson. The public constructor derives the
 * event-type string and decodes the payload bytes into text.
 */
package com.meldelix.sdk.sync.net.model;

import com.google.gson.annotations.SerializedName;
import com.meldelix.sdk.sync.Sync;

/**
 * An individual synchronizable operation - knows what type it is.
 */
public class Operation {
  @SerializedName("eventType")
  private String mEventType;
  @SerializedName("eventTime")
  private long mEventTime;
  @SerializedName("data")
  private String mData;
  
  /** default */
  private Operation() {
    
  }
    
  public Operation(Sync.Type type, long time, byte[] data) {
    // FetchBase maps to "fetchBase"; any other type becomes its toString() in lower case.
    mEventType = type == Sync.Type.FetchBase ? "fetchBase" : type.toString().toLowerCase();
    mEventTime = time;
    // Decoded with the platform default charset; a null payload stays null.
    mData = data != null ? new String(data) : null;
  }
  
  /*
   *  Accessors
   */
  
  public String getEventType() {
    return mEventType;
  }
  
  public long getEventTime() {
    return mEventTime;
  }
  
  public String getData() {
    return mData;
  }
}
