package com.meldelix.sdk.sync;

import android.content.Context;

import com.meldelix.core.util.SocialUtil;
import com.meldelix.sdk.sync.db.SyncDB;

/**
 * The main Sync interface.
 * 
 */
public interface Sync {

    /**
     * Interface fields are implicitly public static final, so these error codes are compile-time
     * constants read as Sync.SYNC_DB_ERROR_*. They run from 1 to 8 and none is 0; any code that
     * stores or compares them by number depends on these exact values.
     */
    final int SYNC_DB_ERROR_ACCESS         = 1;
    final int SYNC_DB_ERROR_FETCH_FAILED   = 2;
    final int SYNC_DB_ERROR_SAVE_FAILED    = 3;
    final int SYNC_DB_ERROR_NULL_STRING    = 4;
    final int SYNC_DB_ERROR_NULL_DATA      = 5;
    final int SYNC_DB_ERROR_INVALID_TIME   = 6;
    final int SYNC_DB_ERROR_OOS            = 7;
    final int SYNC_DB_ERROR_LASTSYNC_NOTFOUND = 8;

	/**
	 * Determines if Sync is currently in a sync session with the
	 * server.
	 *
	 * @return  True if sync is in progress, false otherwise.
	 */
	public boolean isSyncInProgress();

	/**
	 * Determines if Sync has been initialized and is ready to net
	 * with the server.
	 *
	 * @return  True if sync is initialized, false otherwise.
	 */
	public boolean isInitialized();

	/**
	 * Initializes Sync with a game id, user id, and session id.
	 * Must be called on creation of Sync Client.
	 *
	 * @param context the application context
	 * @param applicationId the application id the sync calls are made for
	 * @param gameId the game id Sync is supposed to exchange data for
	 * @param zId the zid of the local user Sync is supposed to exchange data for
	 * @param deviceId the device id
	 * @param deviceName the user-friendly device name
	 * @param networkId the ZSnidType_t mapping to the used network
	 * @param userId the user id on that network
	 * @param sessionToken the session token of the user
	 * @param responseListener the listener for this done asynchronous send
	 */
	public void init(Context context,
					 String applicationId,
					 String gameId,
					 String zId,
					 String deviceId,
                     String deviceName,
					 SocialUtil.SNID networkId,
					 String userId,
					 String sessionToken,
					 SyncResponseListener responseListener);
	
	/**
	 * Initializes Sync with a game id, user id, and session id.
	 * Must be called on creation of Sync Client.
	 *
	 * @param context the application context
	 * @param applicationId the application id the sync calls are made for
	 * @param gameId the game id Sync is supposed to exchange data for
	 * @param zId the zid of the local user Sync is supposed to exchange data for
	 * @param deviceId the device id
	 * @param deviceName the user-friendly device name
	 * @param networkId the ZSnidType_t mapping to the used network
	 * @param userId the user id on that network
	 * @param sessionToken the session token of the user
	 * @param dbName the name of the local database
	 * @param responseListener the listener for this done asynchronous send
	 */
	public void init(Context context,
					 String applicationId,
					 String gameId,
					 String zId,
					 String deviceId,
                     String deviceName,
					 SocialUtil.SNID networkId,
					 String userId,
					 String sessionToken,
					 String dbName,
					 SyncResponseListener responseListener);

	/**
	 * Performs a fetch operation on the server to get data associated with a key.
	 *
	 * @param name the record name to be fetched from the server.
	 * @param flushImmediate true to send the queued operations at once
	 * @return              True if it queued the request, false otherwise.
	 */
	public boolean fetch(String name, boolean flushImmediate);
	
	/**
	 * Performs a rebase operation on the server to overwrite data associated with a key
	 * on the server side.
	 *
	 * @param name    The key that we are referring to in order to fetch data.
	 * @param flushImmediate true to send the queued operations at once
	 * @return              True if it queued the request, false otherwise.
	 */
	public boolean rebase(String name, boolean flushImmediate);
	
	/**
	 * Performs a rebase operation on a sub-record on the server to overwrite data associated 
	 * with a key on the server side, in the specific particular sub-record on the server.
	 *  
	 * @param blobType the record name to be rebased on the server.
	 * @param deltaType the sub-record name to be rebased on the server.
	 * @param flushImmediate true to send the queued operations at once
	 * @return              True if it queued the request, false otherwise.
	 */
	public boolean rebaseDeltas(String blobType, String deltaType, boolean flushImmediate);
	
	/**
	 * Performs a rebase operation on the server to overwrite data associated with a key of
	 * another user on the server side.
	 *
	 * @param zid    The zid of the other user whose record we are referring to.
	 * @param name  The record that we are referring to.
	 * @param flushImmediate true to send the queued operations at once
	 * @return              True if it queued the request, false otherwise.
	 */
	public boolean rebaseOther(String zid, String name, boolean flushImmediate);

	/**
	 * Performs a fetch operation on the server to get the deltas associated with a key.
	 *
	 * @param blobType the record name to fetch deltas for.
	 * @param deltaType the subrecord that we are referring to in order to fetch data.
	 *
	 * @param flushImmediate true to send the queued operations at once
	 * @return              True if it queued the request, false otherwise.
	 */
	public boolean fetchDeltas(String blobType, String deltaType, boolean flushImmediate);
	
	/**
	 * Performs a delete operation on the server to delete the blob of data associated with a key.
	 *
	 * @param name the record name to be deleted from the server.
	 * @param flushImmediate true to send the queued operations at once
	 * @return              True if it queued the request, false otherwise.
	 */
	public boolean delete(String name, boolean flushImmediate);
	
	/**
	 * Performs a delete operation on the server to delete specific a sub-key
	 * with the blob of data associated with a key.
	 *
	 * @param blobType the record name to be deleted from the server.
	 * @param deltaName the sub-key name of the key blob of data according to the key. 
	 * @param flushImmediate true to send the queued operations at once
	 * @return              True if it queued the request, false otherwise.
	 */
	public boolean delete(String blobType, String deltaName, boolean flushImmediate);
	
	/**
	 * Sends data to the server based on the sync creation.
	 *
	 * @param name the record name to be created and saved into the server.
	 * @param pruneLocal true to drop the record's older local data once this one is stored
	 * @param flushImmediate true to send the queued operations at once
	 * @param data the encoder that provides the data
	 * @return              True if it queued the request, false otherwise.
	 */
	public boolean create(String name, boolean pruneLocal, boolean flushImmediate, DataEncoder data);
	
	/**
	 * Update data with a specific object or with a large set of objects.
	 * This operation is only for general sets
	 *
	 * @param name the record name to be updated and sent to the server.
	 * @param flushImmediate true to send the queued operations at once
	 * @param data the encoder that provides the data
	 * @return              True if it queued the request, false otherwise.
	 */
	public boolean update(String name, boolean flushImmediate, DataEncoder data);

	/**
	 * Update data with a specific object or with a large set of objects.
	 * This operation updates the record of the given user.
	 *
	 * @param zid the zid of the user whose record is updated.
	 * @param name the record name to be updated and sent to the server.
	 * @param flushImmediate true to send the queued operations at once
	 * @param data the encoder that provides the data
	 * @return              True if it queued the request, false otherwise.
	 */
	public boolean update(String zid, String name, boolean flushImmediate, DataEncoder data);
	
	/**
	 * Setter for the server URL in order
	 * to specify an entirely custom path
	 * for the Sync Server
	 *
	 * @param serverUrl the custom server URL to point to
	 */
	public void setServerUrl(String serverUrl);

	/**
	 * Getter for the data base abstraction layer
	 *
	 * @return the database object proxy for SyncDB
	 */
	public SyncDB getDbHelper();

    /**
     * Nested enums in an interface are implicitly public and static, so they are used as
     * Sync.ErrorType without an instance.
     */
    public enum ErrorType {
        CreateLocalError,
        UpdateLocalError,
        ServerError
    }

    /**
     * Like ErrorType, this enum is public and static as a member of the interface; reordering its
     * constants changes their ordinals.
     */
    public enum Type {
        Create,
        Update,
        Delete,
        Fetch,
        FetchBase
    }
}
