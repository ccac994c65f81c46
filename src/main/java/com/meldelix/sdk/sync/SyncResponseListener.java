package com.meldelix.sdk.sync;

import com.meldelix.sdk.sync.net.model.OperationMeta;

import java.util.List;

/**
 * Callback interface for successful online returns and errors
 */
public interface SyncResponseListener {
    /**
     * Returns the data received on a request
     * @param objects
     */
    public void onDataReceived(List<OperationMeta> objects);

    /**
     * On error, the method that is called when an operation error occurs
     * @param type - The type of error
     * @param message - Message suitable to be logged as an error
     */
    public void onError(Sync.ErrorType type, String message);
}
