/*
 * Holds a sync reply mapped by Gson: game, blob and delta types, a sync time, an error code and
 * message, and a list of per-sender deltas. Apart from the deltas list, callers get read-only
 * accessors.
 */
package com.meldelix.sdk.sync.net.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A collection of response deltas.
 */
public class ResponseMeta {
  @SerializedName("gameId")
  private String mGameId;
  @SerializedName("blobType")
  private String mBlobType;
  @SerializedName("deltaType")
  private String mDeltaType;
  @SerializedName("syncTime")
  private long mSyncTime;
  /**
   * Starts empty so that getDeltas never returns null after construction.
   */
  @SerializedName("deltas")
  private List<ResponseDelta> mDeltas = new ArrayList<ResponseDelta>();
  /**
   * Unlike OperationMeta, these error fields have no exclusion annotation.
   */
  @SerializedName("syncError")
  private int mSyncError;
  @SerializedName("syncMessage")
  private String mSyncMessage;
  
  /** default */
  private ResponseMeta() {
    
  }
  
  /**
   * The deltas list starts empty.
   */
  public ResponseMeta(String gameId, String blobType, String deltaType, 
      long syncTime, int syncError, String syncmessage) {
    mGameId = gameId;
    mBlobType = blobType;
    mDeltaType = deltaType;
    mSyncTime = syncTime;
    mSyncError = syncError;
    mSyncMessage = syncmessage;
  }
  
  /*
   *  Accessors
   */

  public String getGameId() {
    return mGameId;
  }

  public long getSyncTime() {
    return mSyncTime;
  }

  /**
   * Returns the live list rather than a copy, so changes made through it alter this object.
   */
  public List<ResponseDelta> getDeltas() {
    return mDeltas;
  }

  public String getBlobType() {
    return mBlobType;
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

}
