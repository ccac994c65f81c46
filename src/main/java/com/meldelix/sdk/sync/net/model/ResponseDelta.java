package com.meldelix.sdk.sync.net.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * An individual delta belonging to a user.
 */
public class ResponseDelta {
  @SerializedName("zid")
  private String mZid;
  @SerializedName("senderId")
  private String mSenderId;
  @SerializedName("senderName")
  private String mSenderName;
  @SerializedName("syncTime")
  private long mSyncTime;
  /**
   * Starts empty. getOperations returns this list itself, not a copy.
   */
  @SerializedName("syncData")
  private List<Operation> mOperations = new ArrayList<Operation>();
  
  /** default */
  private ResponseDelta() {
    
  }
  
  /**
   * The blob and delta types are not held here. syncData starts as an empty list.
   */
  public ResponseDelta(long syncTime, String zid, String senderId, String senderName) {
    mSyncTime = syncTime;
    mZid = zid;
    mSenderId = senderId;
    mSenderName = senderName;
  }
  
  /*
   *  Accessors
   */
  
  public long getSynctime() {
    return mSyncTime;
  }
  
  public String getZid() {
    return mZid;
  }
  
  public String getSenderId() {
    return mSenderId;
  }

  public String getSenderName() {
    return mSenderName;
  }

  public List<Operation> getOperations() {
    return mOperations;
  }
}
