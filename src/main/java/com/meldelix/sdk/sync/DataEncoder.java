package com.meldelix.sdk.sync;

/**
 *
 * Classes that implement the DataEncoder interface can be 
 * used in the update() and create() interface methods in the
 * Sync class.
 * This interface allows a POD data class to serialize its data
 * into a byte[] blob.
 *
 */
public interface DataEncoder {
    
    /**
     * Encode data into a byte[] blob
     * @return the encoded data
     */
    byte[] encodeData();
    
    /**
     * If the data is trackable
     * 
     * @return true if trackable, false otherwise
     */
    boolean isTrackable();
}
