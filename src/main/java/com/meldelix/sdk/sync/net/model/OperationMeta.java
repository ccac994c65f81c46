/*
 * Describes one outgoing batch of operations for a game, mapped to JSON by Gson. The constructors
 * fill the identifying fields and the last sync time. The operation list starts empty, and callers
 * fill it through getOperations. Only the blob and delta types can change after construction.
 */
package com.meldelix.sdk.sync.net.model;

import com.google.gson.annotations.SerializedName;
import com.meldelix.sdk.sync.net.SerializedExclusion;

import java.util.ArrayList;
import java.util.List;

/**
 * An individual collection of operations.
 */
public class OperationMeta {
  @SerializedName("gameId")
  private String mGameId;
  @SerializedName("zid")
  private String mZid;
  @SerializedName("blobType")
  private String mBlobType;
  @SerializedName("deltaType")
  private String mDeltaType;
  @SerializedName("senderId")
  private String mSenderId;
  @SerializedName("senderName")
  private String mSenderName;
  @SerializedName("lastSyncTime")
  private long mLastSyncTime;
  /**
   * getOperations hands out this same list, so whatever a caller adds there is what gets
   * serialized.
   */
  @SerializedName("syncData")
  private List<Operation> mOperations = new ArrayList<Operation>();
  /**
   * Both error fields carry SerializedExclusion.Exclude, unlike the same names in ResponseMeta.
   */
  @SerializedExclusion.Exclude
  @SerializedName("syncError")
  private int mSyncError;
  @SerializedExclusion.Exclude
  @SerializedName("syncMessage")
  private String mSyncMessage;
  
  /** default */
  private OperationMeta() {
    
  }
  
  /**
   * syncError stays 0 and syncMessage null.
   */
  public OperationMeta(String gameId, String zid, String blobType, String deltaType, 
      String senderId, String senderName, long lastSyncTime) {
    mGameId = gameId;
    mZid = zid;
    mBlobType = blobType;
    mDeltaType = deltaType;
    mSenderId = senderId;
    mSenderName = senderName;
    mLastSyncTime = lastSyncTime;
  }
  
  /**
   * Chains to the seven-argument constructor, then sets the error code and message that it leaves
   * unset.
   */
  public OperationMeta(String gameId, String zid, String blobType, String deltaType, 
      String senderId, String senderName, long lastSyncTime, int syncError, 
      String syncmessage) {
    this(gameId, zid, blobType, deltaType, senderId, senderName, lastSyncTime);
    mSyncError = syncError;
    mSyncMessage = syncmessage;
  }
  
  /*
   *  Accessors
   */

  public String getGameId() {
    return mGameId;
  }

  public long getLastSyncTime() {
    return mLastSyncTime;
  }
  
  public List<Operation> getOperations() {
    return mOperations;
  }

  public String getZid() {
    return mZid;
  }
  
  public String getBlobType() {
    return mBlobType;
  }

  public void setBlobType(String blobType) {
    mBlobType = blobType;
  }
  
  public String getSenderId() {
    return mSenderId;
  }
  
  public String getSenderName() {
    return mSenderName;
  }
  
  public int getSyncError() {
    return mSyncError;
  }
  
  public String getSyncMessage() {
    return mSyncMessage;
  }

  public String getDeltaType() {
    return mDeltaType;
  }
  
  public void setDeltaType(String deltaType) {
    mDeltaType = deltaType;
  }
}
