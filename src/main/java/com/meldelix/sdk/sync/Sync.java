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
	 * @param gameId the game id Sync is supposed to exchange data for
	 * @param userId the user id Sync is supposed to exchange data for
	 * @param sessionKey the session key Sync is supposed to exchange data for
	 * @param apiSecret the api secret
	 * @param appVersion the version string of the app
	 * @param snid the ZSnidType_t mapping to the used network
	 * @param clientId the client id
	 * @param clientSecret the client secret
	 * @param responseListener the listener for this done asynchronous send
	 */
	public void init(Context context,
					 String gameId,
					 String userId,
					 String sessionKey,
					 String apiSecret,
                     String appVersion,
					 SocialUtil.SNID snid,
					 String clientId,
					 String clientSecret,
					 SyncResponseListener responseListener);
	
	/**
	 * Initializes Sync with a game id, user id, and session id.
	 * Must be called on creation of Sync Client.
	 *
	 * @param context the application context
	 * @param gameId the game id Sync is supposed to exchange data for
	 * @param userId the user id Sync is supposed to exchange data for
	 * @param sessionKey the session key Sync is supposed to exchange data for
	 * @param apiSecret the api secret
	 * @param appVersion the version string of the app
	 * @param snid the ZSnidType_t mapping to the used network
	 * @param clientId the client id
	 * @param clientSecret the client secret
	 * @param serverSuffix the server suffix to determine staging/production urls
	 * @param responseListener the listener for this done asynchronous send
	 */
	public void init(Context context,
					 String gameId,
					 String userId,
					 String sessionKey,
					 String apiSecret,
                     String appVersion,
					 SocialUtil.SNID snid,
					 String clientId,
					 String clientSecret,
					 String serverSuffix,
					 SyncResponseListener responseListener);

	/**
	 * Performs a fetch operation on the server to get data associated with a key.
	 *
	 * @param recordName the record name to be fetched from the server.
	 * @param doSubRecord determines if this is a whole record fetch or a sub-record fetch
	 * @return              True if it queued the request, false otherwise.
	 */
	public boolean fetch(String recordName, boolean doSubRecord);
	
	/**
	 * Performs a rebase operation on the server to overwrite data associated with a key
	 * on the server side.
	 *
	 * @param recordName    The key that we are referring to in order to fetch data.
	 * @param doSubRecord determines if this is a whole record rebase or a sub-record rebase
	 * @return              True if it queued the request, false otherwise.
	 */
	public boolean rebase(String recordName, boolean doSubRecord);
	
	/**
	 * Performs a rebase operation on a sub-record on the server to overwrite data associated 
	 * with a key on the server side, in the specific particular sub-record on the server.
	 *  
	 * @param recordName the record name to be rebased on the server.
	 * @param subRecord the sub-record name to be rebased on the server.
	 * @param doSubRecord determines if this is a whole record rebase or a sub-record rebase
	 * @return              True if it queued the request, false otherwise.
	 */
	public boolean rebaseDeltas(String recordName, String subRecord, boolean doSubRecord);
	
	/**
	 * Performs a rebase operation on a sub-record on the server to overwrite data associated 
	 * with another sub-record on the server side, in the specific particular sub-record on the server.
	 *
	 * @param recordName    The key that we are referring to.
	 * @param subRecord  The sub-record that we are referring to.
	 * @param doSubRecord determines if this is a whole record rebase or a sub-record rebase
	 * @return              True if it queued the request, false otherwise.
	 */
	public boolean rebaseOther(String recordName, String subRecord, boolean doSubRecord);

	/**
	 * Performs a fetch operation on the server to get the deltas associated with a key.
	 *
	 * @param recordName the record name to fetch deltas for.
	 * @param subRecord the subrecord that we are referring to in order to fetch data.
	 *
	 * @param doSubRecord determines if this is a whole record fetch or a sub-record fetch
	 * @return              True if it queued the request, false otherwise.
	 */
	public boolean fetchDeltas(String recordName, String subRecord, boolean doSubRecord);
	
	/**
	 * Performs a delete operation on the server to delete the blob of data associated with a key.
	 *
	 * @param recordName the record name to be deleted from the server.
	 * @param doSubRecord determines if this is a whole record delete or a sub-record delete
	 * @return              True if it queued the request, false otherwise.
	 */
	public boolean delete(String recordName, boolean doSubRecord);
	
	/**
	 * Performs a delete operation on the server to delete specific a sub-key
	 * with the blob of data associated with a key.
	 *
	 * @param recordName the record name to be deleted from the server.
	 * @param subRecord the sub-key name of the key blob of data according to the key. 
	 * @param doSubRecord determines if this is a whole record delete or a sub-record delete
	 * @return              True if it queued the request, false otherwise.
	 */
	public boolean delete(String recordName, String subRecord, boolean doSubRecord);
	
	/**
	 * Sends data to the server based on the sync creation.
	 *
	 * @param recordName the record name to be created and saved into the server.
	 * @param forceUpdate the boolean that determines you can override an existing object.
	 * @param shared the boolean that determines if this data is managed, and allows conflict 
	 * 		handling. No deletes are possible. 
	 * @param dataEncoder the encoder that provides the data
	 * @return              True if it queued the request, false otherwise.
	 */
	public boolean create(String recordName, boolean forceUpdate, boolean shared, DataEncoder dataEncoder);
	
	/**
	 * Update data with a specific object or with a large set of objects.
	 * This operation is only for general sets
	 *
	 * @param recordName the record name to be updated and sent to the server.
	 * @param shared the boolean that determines if we're dealing with a shared general data object 
	 * @param dataEncoder the encoder that provides the data
	 * @return              True if it queued the request, false otherwise.
	 */
	public boolean update(String recordName, boolean shared, DataEncoder dataEncoder);

	/**
	 * Update data with a specific object or with a large set of objects.
	 * This operation is only for update a sub-record of a set
	 *
	 * @param recordName the record name to be updated and sent to the server.
	 * @param subRecord the sub-key to apply the changes to the huge set of data.
	 * @param shared the boolean that determines if we're dealing with a shared general data object
	 * @param dataEncoder the encoder that provides the data
	 * @return              True if it queued the request, false otherwise.
	 */
	public boolean update(String recordName, String subRecord, boolean shared, DataEncoder dataEncoder);
	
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
