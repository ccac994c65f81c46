package com.meldelix.sdk.sync;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.meldelix.core.dapi.DAPIRequest;
import com.meldelix.core.dapi.DAPIResponse;
import com.meldelix.core.net.BaseClient;
import com.meldelix.core.net.request.BaseRequest;
import com.meldelix.core.net.request.ResponseListener;
import com.meldelix.core.util.Log;
import com.meldelix.core.util.SocialUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.meldelix.sdk.sync.dao.SyncBlob;
import com.meldelix.sdk.sync.dao.SyncBlobDao;
import com.meldelix.sdk.sync.dao.SyncData;
import com.meldelix.sdk.sync.dao.SyncDataDao;
import com.meldelix.sdk.sync.db.SyncDB;
import com.meldelix.sdk.sync.db.SyncDBHelper;
import com.meldelix.sdk.sync.net.SerializedExclusion;
import com.meldelix.sdk.sync.net.model.Operation;
import com.meldelix.sdk.sync.net.model.OperationMeta;
import com.meldelix.sdk.sync.net.model.ResponseDelta;
import com.meldelix.sdk.sync.net.model.ResponseMeta;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import org.apache.http.Header;

/**
 * The enumeration implementation of Sync.  This manager provides all
 * the necessary methods for adding data to sync with the server as well
 * as provides communication enablement with remote servers.
 */
public enum SyncManager implements Sync, ResponseListener<DAPIResponse> {
    /**
     * Enum implementation for the only instance of SyncManager.
     */
    INSTANCE;

    /**
     * Log tag
     */
    private static final String LOG_TAG = "ZSyncManager";

    /**
     * The name of the background thread responsible for database operations
     */
    private static final String DB_THREAD_NAME = "ZSyncDbHandler";

    /**
     * The name of the method exposed by the dAPI server
     */
    private static final String SYNC_METHOD = "ZDKDB.sync";

    /**
     * The game ID
     */
    private String mGameId;

    /**
     * The application ID
     */
    private String mApplicationId;

    /**
     * Pointer to the database interface / SQL lite database
     */
    private SyncDB mSyncDB;

    /**
     * The handler used to send operations throughout the library
     */
    private Handler mBackgroundHandler;

    /**
     * The thread used to process operations on the singleton
     */
    private HandlerThread mBackgroundThread;

    /**
     * The base Meldelix Sync client used to submit data to the server
     */
    private ZSyncClient mClient;

    /**
     * The android context with which this manager is associated
     */
    private Context mContext;

    /**
     * The public IFA
     */
    private String mDeviceId;

    /**
     * The name of the device
     */
    private String mDeviceName;

    /**
     * The listener to callback when data is received / expected.
     */
    private SyncResponseListener mListener;

    /**
     * Keeps track of whether the singleton has received a proper
     * initialize() method call with valid data
     */
    private boolean mInitialized = false;

    /**
     * The API Server URL, could be DEV, CERT or PROD.
     */
    private String mServerUrl = "http://sync-dapi-rest.dev.example";

    /**
     * The social network identity
     */
    private SocialUtil.SNID mSocialNetworkId;

    /**
     * The session token given to the app
     */
    private String mSessionToken;

    /**
     * Meldelix ID of the active user
     */
    private String mZid;

    /**
     * User ID (Facebook for example)
     */
    private String mUserId;

    /**
     * The default database name
     */
    private String mDatabaseName = "meldelix-db";

    /**
     * Denotes the a sync is in progress and should prevent
     * duplicates requests
     */
    private boolean mSyncInProgress = false;

    /**
     * Requests being sent to the server
     */
    private List<SyncData> mCurrentSyncItems = new ArrayList<SyncData>();

    /**
     * Initializes the singleton with the key items needed to identify the
     * application and user as well as the game / application environment.
     * Most imporantly, the caller of the initialize method must pass in a
     * synchronization listener.  This listener will be the callback interface
     * that will respond to events within the Sync SDK.
     *
     * All game-specific data that will be synchronized within 'compartiments'
     * and these compartiments will be run on a per-game / series of games
     * basis.  The gameId is the key that defines this partitioning.
     *
     * Other parameters including the zid and the IFA can uniquely identify
     * application and user.  Together they satisfy the need to partition
     * all data per user.
     *
     * @param context The android context with which the Sync SDK will operate within
     * @param applicationId The application ID for which this game runs
     * @param gameId The name of the game or series of games.  Typically, this is the object name
     * @param zId The user ID for the local user
     * @param deviceId The device ID (IFA) given by distribution
     * @param deviceName The user-friendly device name
     * @param networkId The ID representing the social network ID (Facebook or AppStore)
     * @param userId The ID provided by the social network
     * @param sessionToken Meldelix session token provided upon login
     * @param listener The listener to inform of sync events can be populated by the caller
     */
    @Override
    public void init(Context context, String applicationId, String gameId, String zId, final String deviceId, final String deviceName,
        final SocialUtil.SNID networkId, String userId, String sessionToken, SyncResponseListener listener) {

        // defaults to initialize state
        mInitialized = false;

        // The old looper quits once the create/update/delete runnables already waiting on it have
        // run, so re-initialising keeps pending local writes.
        if(mBackgroundThread != null && mBackgroundThread.isAlive()) {
            mBackgroundThread.quitSafely();
        }

        // The handler is cleared so that, if validation below fails, nothing can post to a dead
        // looper. Public methods are also blocked because mInitialized stays false.
        mBackgroundThread = null;
        mBackgroundHandler = null;

        // updates the context with zero-length validation
        if(context != null) {
            // The application context is kept because this enum instance lives as long as the
            // process.
            mContext = context.getApplicationContext();
            mClient = new ZSyncClient(this.mContext);
            // The database is reopened before the parameters are checked, so a rejected init still
            // replaces mSyncDB and mClient.
            mSyncDB = new SyncDBHelper(this.mContext, this.mDatabaseName);

            // Only gameId and zId must be non-empty. The other values are checked for null only,
            // so empty strings are accepted.
            if(mSyncDB.isInitialized() &&
                    gameId != null && gameId.length() > 0 &&
                    zId != null && zId.length() > 0 &&
                    listener != null &&
                    deviceId != null && deviceName != null &&
                    applicationId != null &&
                    networkId != null && userId != null &&
                    sessionToken != null) {
                // Fields are assigned only after every check passes. On failure they keep the
                // values from the previous init, but mInitialized stays false.
                mListener = listener;
                mApplicationId = applicationId;
                mDeviceId = deviceId;
                mDeviceName = deviceName;
                mGameId = gameId;
                mZid = zId;
                mSocialNetworkId = networkId;
                mUserId = userId;
                mSessionToken = sessionToken;

                // if database has been instantiated, 
                // and all these valid params have been passed in,
                // then sync can be initialized
                mInitialized = true;

                // inits the thread and handler on publicly accessible methods

                mBackgroundThread = new HandlerThread(DB_THREAD_NAME);
                // The thread must be started before getLooper(). getLooper() blocks until the
                // looper exists and returns null for a thread that was never started.
                mBackgroundThread.start();
                mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
            }
        }
    }

    @Override
    public void init(Context context, String applicationId, String gameId, String zId, String deviceId, String deviceName,
                SocialUtil.SNID networkId, String userId, String sessionToken, String dbName, SyncResponseListener listener) {
        // The name stays in the field, so later calls to the shorter init overload reuse it.
        this.mDatabaseName = dbName;
        this.init(context, applicationId, gameId, zId, deviceId, deviceName, networkId, userId, sessionToken, listener);
    }

    /**
     * Sets the server URL to override defaults
     * @param serverUrl The production server
     */
    public void setServerUrl(String serverUrl) {
        // This applies only to requests built afterwards, because each DAPIRequest is given the
        // URL when it is constructed.
        this.mServerUrl = serverUrl;
    }

    /**
     * Simple flag representing the initialized state
     * @return The singleton initialized state
     */
    public boolean isInitialized() {
        if(!mInitialized) {
            Log.e(LOG_TAG, "Sync manager is not initialized, data sync will be ignored, game is null or invalid");
            return false;
        }

        return true;
    }

    /**
     * Internal error reporting method, notifies and error to the callback if it
     * is known to have been initialized.  Initialization is checked internally.
     * @param type The error type to report
     * @param message The message to report
     */
    private void reportError(final ErrorType type, String message) {
        // Errors are swallowed before a successful init, because mListener may be unset.
        if(mInitialized) {
            mListener.onError(type, message);
            Log.e(LOG_TAG, message);
        }
    }

    /**
     * Creates an object using the passed-in name, type, and data.  The options aim to
     * assist in communication with the server.
     *
     * @param name
     * @param pruneLocal
     * @param flushImmediate
     * @param data
     */
    @Override
    public boolean create(final String name, final boolean pruneLocal, final boolean flushImmediate, final DataEncoder data) {
        boolean isOperationQueued = false;

        if(isInitialized()) {
            // Submits the object once synchronized
            this.mBackgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Create always forces the blob into existence, unlike update for the active
                    // user.
                    SyncData entity = insertData(mGameId, mZid, name, Type.Create, System.currentTimeMillis(), data, true);

                    if(entity != null) {
                        // now find all SyncData items for the Blob ID for the newly-created 
                        // object to prune them.  It will be entity.getBlobId();
                        if(pruneLocal) {
                            // Every other row of this blob is removed, including ones not yet
                            // synchronized, so only the new create remains to be sent.
                            List<SyncData> prunedEntities = mSyncDB.getDataDao().queryBuilder()
                                .where(SyncDataDao.Properties.BlobId.eq(entity.getBlobId()), SyncDataDao.Properties.Id.notEq(entity.getId()))
                                .list();
                            
                            mSyncDB.removeData(prunedEntities);
                        }

                        if(flushImmediate) {
                            // The flush runs on the background thread, after the insert has
                            // committed.
                            mClient.flush();
                        }
                    }
                    else {
                        reportError(ErrorType.CreateLocalError, "Invalid object returned on create");
                    }
                }
            });

            isOperationQueued = true;
        }

        return isOperationQueued;
    }

    /**
     * Performs a sync operation to update the data passed in for the
     * indicated blob, name in this case.
     *
     * @param name
     * @param flushImmediate
     * @param data
     */
    @Override
    public boolean update(String name, boolean flushImmediate, DataEncoder data) {
        return update(this.mZid, name, flushImmediate, data);
    }

    /**
     * Batches up local updates for a given zid and a local blob.
     *
     * @param zid
     * @param name
     * @param flushImmediate
     * @param data
     * @return true if the update was queued
     */
    @Override
    public boolean update(final String zid, final String name, final boolean flushImmediate, final DataEncoder data) {
        boolean isOperationQueued = false;
        if(isInitialized()) {
            // Submits the object once synchronized
            this.mBackgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    boolean forceBlobCreate = false;

                    // if the zid passed in does not match the active user's zid,
                    // then force creation by sending in the third parameter.
                    if(!mZid.equalsIgnoreCase(zid)) {
                        forceBlobCreate = true;
                    }

                    // A null result here is reported as UpdateLocalError through the listener, not
                    // through the return value. The method has already returned true.
                    SyncData entity = insertData(mGameId, zid, name, Type.Update, System.currentTimeMillis(), data, forceBlobCreate);

                    if(entity != null) {
                        if(flushImmediate) {
                            mClient.flush();
                        }
                    }
                    else {
                        reportError(ErrorType.UpdateLocalError, "Invalid object returned on update");
                    }
                }
            });

            isOperationQueued = true;
        }

        return isOperationQueued;
    }

    /**
     * Performs a sync operation to fetch data for the indicated
     * blob.
     *
     * @param name
     * @param flushImmediate
     */
    @Override
    public boolean fetch(String name, boolean flushImmediate) {
        return this.submitCommandOperation(name, Type.Fetch, flushImmediate);
    }

    /**
     * Rebases the entire library of a title
     *
     * @param name
     * @param flushImmediate
     */
    @Override
    public boolean rebase(String name, boolean flushImmediate) {
        return this.rebase(this.mZid, name, "", flushImmediate);
    }

    /**
    * Performs a sync operation to rebase data for the indicated
    * blob.
    *
    * @param zid
    * @param name
    * @param flushImmediate
    */
    @Override
    public boolean rebaseOther(String zid, String name, boolean flushImmediate) {
        return this.rebase(zid, name, "", flushImmediate);
    }

    /**
     * Will rebase all data for game and uuid.
     */
    private boolean rebase(String zid, String blobType, String deltaType, boolean flushImmediate) {
        boolean isOperationQueued = false;
        if(isInitialized()) {
            // The zero sync time sends the request with no last-sync reference, the same value
            // used for a blob that does not exist locally.
            OperationMeta meta = new OperationMeta(this.mGameId, zid, blobType, deltaType, this.mDeviceId, this.mDeviceName, 0L);
            // A FetchBase operation carries no payload.
            Operation operation = new Operation(Type.FetchBase, System.currentTimeMillis(), null);
            meta.getOperations().add(operation);

            List<OperationMeta> elements = new ArrayList<OperationMeta>();
            elements.add(meta);

            // Unlike create and update, this is submitted directly on the caller's thread and does
            // not depend on any local blob.
            mClient.submit(elements, flushImmediate, this);

            isOperationQueued = true;
        }

        return isOperationQueued;
    }

    /**
     * Rebases the deltas of the given type for the active user.
     *
     * @param blobType
     * @param deltaType
     * @param flushImmediate
     */
    @Override
    public boolean rebaseDeltas(String blobType, String deltaType, boolean flushImmediate) {
        return this.rebase(this.mZid, blobType, deltaType, flushImmediate);
    }

    /**
     * Performs a sync operation to fetch deltas for the indicated
     * blob.
     *
     * @param blobType
     * @param deltaType
     * @param flushImmediate
     */
    @Override
    public boolean fetchDeltas(String blobType, String deltaType, boolean flushImmediate) {
        boolean isOperationQueued = false;

        if(this.isInitialized()) {
            // submitDeltaCommandOperation always returns true, so a true result here only means
            // the request was handed to the client.
            isOperationQueued = this.submitDeltaCommandOperation(blobType, deltaType, Type.Fetch, flushImmediate);
        }

        return isOperationQueued;
    }

    /**
     * Internal method to remove a given local blob and its data.
     *
     * @param blobName
     */
    private void delete(final String blobName) {
        if(this.isInitialized()) {
            // The local removal runs later on the background thread. The server operation queued
            // by the caller is built before it runs.
            this.mBackgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The blob is looked up under the active zid only, so another user's local
                    // blob is never removed here.
                    SyncBlob entity = mSyncDB.getBlob(mGameId, mZid, blobName, false);
                    
                    if(entity != null) {
                        mSyncDB.removeData(entity.getData());
                        mSyncDB.getBlobDao().delete(entity);
                    }
                }
            });
        }
    }

    /**
     * Given a blob Name, the client will delete the blob locally and push a
     * delete DAPI request into the batch queue to notify the server and other
     * clients of the blob's deletion.  The "local" delete will not tell other
     * devices belonging to the user of the deletion.  It will simply remove it
     * from the local device.
     *
     * @param blobType
     * @param deltaName
     * @param flushImmediate
     */
    @Override
    public boolean delete(String blobType, String deltaName, boolean flushImmediate) {
        boolean isOperationQueued = false;

        if(this.isInitialized()) {
            // The delta name is used as the local blob name to remove.
            this.delete(deltaName);

            // Inform the server of the deleted delta
            isOperationQueued = this.submitDeltaCommandOperation(blobType, deltaName, Type.Delete, flushImmediate);
        }

        return isOperationQueued;
    }

    /**
     * Given a blob name, the client will delete the blob locally and push a
     * delete DAPI request into the batch queue to notfy the server and other
     * clients of the blob's deletion.
     * @param name
     * @param flushImmediate
     */
    @Override
    public boolean delete(String name, boolean flushImmediate) {
        boolean isOperationQueued = false;

        if(this.isInitialized()) {
            // This returns false and sends nothing when no local blob of that name is found. It
            // runs first, as it needs the local blob that the delete below removes.
            isOperationQueued = this.submitCommandOperation(name, Type.Delete, flushImmediate);
            // Always delete locally
            this.delete(name);
        }

        return isOperationQueued;
    }


    /**
     * Submits a single client command operation to the server such as a fetch or
     * delete operation.
     *
     * @param blobType - The blob type the delta belongs to
     * @param name - The name of the delta blob to submit as being subjected to the operation
     * @param type - The enumerated type of operation
     * @param flushImmediate - Denotes whether the queue should be sent immediately
     */
    private boolean submitDeltaCommandOperation(String blobType, String name, Type type, boolean flushImmediate) {
        // Grab the blob to see if it exists
        SyncBlob entity = this.mSyncDB.getBlob(this.mGameId, this.mZid, name, false);

        // A zero (0) sync time is used when the blob does not exist locally
        long syncTime = 0;
        // The database is read on the caller's thread here, not on the background handler.
        if(entity != null) {
            syncTime = entity.getLastSyncTime();
        }

        this.enqueueOperation(blobType, name, type, syncTime, flushImmediate);

        return true;
    }

    private void enqueueOperation(String blobType, String deltaName, Type type, long syncTime, boolean flushImmediate) {
        // The argument order matters: blobType comes before deltaName, matching OperationMeta's
        // constructor as used in rebase.
        OperationMeta meta = new OperationMeta(this.mGameId, this.mZid, blobType, deltaName, this.mDeviceId, this.mDeviceName, syncTime);
        Operation operation = new Operation(type, System.currentTimeMillis(), null);
        meta.getOperations().add(operation);

        List<OperationMeta> elements = new ArrayList<OperationMeta>();
        elements.add(meta);

        mClient.submit(elements, flushImmediate, this);
    }

    /**
     * Submits command operations to the batch operation queue.
     * @param name - The name of the blob being subjected to the operation
     * @param type - Enumerated type of operation
     * @param flushImmediate - Denotes a forced sync, or forced flush, should the queue be sent immediately
     */
    private boolean submitCommandOperation(String name, Type type, boolean flushImmediate) {
        boolean isOperationQueued = false;

        // Grab the blob to see if it exists
        SyncBlob entity = this.mSyncDB.getBlob(this.mGameId, this.mZid, name, false);
        if(entity != null) {
            long syncTime = entity.getLastSyncTime();

            // A whole-blob command sends the blob name as the blob type and an empty delta type.
            this.enqueueOperation(name, "", type, syncTime, flushImmediate);
            isOperationQueued = true;
        }
        else {
            // Fetching or deleting a blob never stored locally fails here. rebase() does not need
            // a local blob.
            Log.e(LOG_TAG, "Could not retrieve blob to submit command operation");
        }

        return isOperationQueued;
    }

    /**
     * Returns the database helper backing this manager.
     */
    @Override
    public SyncDB getDbHelper() {
        return this.mSyncDB;
    }

    /* (non-Javadoc)
     * @see com.meldelix.core.net.request.ResponseListener#onSuccess(int, org.apache.http.Header[], java.lang.Object)
     */
    @Override
    public void onSuccess(int statusCode, Header[] headers, DAPIResponse data) {
        try {
            // TypeToken is needed to give Gson the generic List<ResponseMeta> type, which a plain
            // class literal cannot express.
            java.lang.reflect.Type listType = new TypeToken<List<ResponseMeta>>(){}.getType();
            Gson gson = new Gson();
            List<ResponseMeta> allOperations = gson.fromJson(data.getData(), listType);

            if(allOperations != null && allOperations.size() > 0) {
                // we now have data that was returned on the sync
                // so we can update the items that were submitted synchronized

                //Now update sync state for data that was POSTED
                for(SyncData item : this.mCurrentSyncItems) {
                    // Every item sent in the last batch is marked synchronized once any response
                    // list comes back, whatever syncError each blob reports. A null or empty list
                    // leaves the items unsynchronized, so they are sent again in the next batch.
                    item.setIsSynchronized(true);
                    this.mSyncDB.getDataDao().update(item);
                }

                // now ready to send the operations back to the callback
                List<OperationMeta> operations = new ArrayList<OperationMeta>();

                for(ResponseMeta responseOps : allOperations) {
                    // The server's sync time becomes the local blob's last sync time.
                    SyncBlob blob = this.mSyncDB.getBlob(responseOps.getGameId(), this.mZid, responseOps.getBlobType(), false);
                    if(blob != null && responseOps.getSyncTime() > blob.getLastSyncTime()) {
                        blob.setLastSyncTime(responseOps.getSyncTime());
                        this.mSyncDB.getBlobDao().update(blob);
                    }

                    // The returned operations are being propagated to the callback
                    // the responseOp object holds references to the blobs that have
                    // been sync'd whereas the deltas array holds references to operations
                    // that hve taken place on this blob
                    if(responseOps.getDeltas().size() > 0) {
                        for(ResponseDelta delta : responseOps.getDeltas()) {
                            // add all of the operations that took place on this delta
                            OperationMeta newOperation = new OperationMeta(responseOps.getGameId(), delta.getZid(), responseOps.getBlobType(),
                                responseOps.getDeltaType(), delta.getSenderId(), delta.getSenderName(),
                                responseOps.getSyncTime(), responseOps.getSyncError(), responseOps.getSyncMessage() );

                            newOperation.getOperations().addAll(delta.getOperations());
                            operations.add(newOperation);
                        }
                    }
                    else {
                        // no deltas, report the sync time and status for the blob
                        OperationMeta newOperation = new OperationMeta(responseOps.getGameId(), this.mZid, responseOps.getBlobType(),
                            responseOps.getDeltaType(), this.mDeviceId, this.mDeviceName,
                            responseOps.getSyncTime(), responseOps.getSyncError(), responseOps.getSyncMessage());

                        operations.add(newOperation);
                    }
                }

                // The listener is not called when the response held no operations.
                if(operations.size() > 0) {
                    // notify the callback of the latest
                    // operations we have received and they are all in 
                    // the operations collection param
                    this.mListener.onDataReceived(operations);
                }
            }
        } catch(JsonSyntaxException ex) {
            Log.e(LOG_TAG, "JsonSyntaxException onSuccess(): " + ex.getMessage());
        }

        // Allow data sync to happen again as we have received a response
        // from the server.
        this.enableDataSync();
    }

    /* (non-Javadoc)
     * @see com.meldelix.core.net.request.ResponseListener#onError(int, java.lang.String, java.lang.Object)
     */
    @Override
    public void onError(int statusCode, String errorMessage, DAPIResponse data) {
        // On Error, we should not attempt to synchronize these items.  When receiving data
        // we mark all of them as synchronized but this attempt failed and so we won't 
        // mark these as synched.
        this.mCurrentSyncItems.clear();

        this.reportError(ErrorType.ServerError, "Code: "+statusCode+", "+errorMessage);

        // Unblocks so that new events can trigger activity
        this.enableDataSync();
    }

    /**
     * Indicates whether a sync is already in progress and should 
     * prevent duplicate add operations and sync operations
     */
    public synchronized boolean isSyncInProgress() {
        return this.mSyncInProgress;
    }

    /**
     * Allows data sync to take place in local methods by
     * unblocking the flag
     */
    private synchronized void enableDataSync() {
        // This runs on network callback threads and is synchronized with disableDataSync() on this
        // instance, so the flag changes atomically.
        this.mSyncInProgress = false;

        Log.i(LOG_TAG, "enabling data sync on manager, will respond to bursts");
    }

    /**
     * Prevents multiple requests from being sent by disabling
     * local sync adds / create / update where needed.
     */
    private synchronized void disableDataSync() {
        this.mSyncInProgress = true;

        Log.i(LOG_TAG, "disabling data sync on manager, ignoring bursts");
    }

    private SyncData insertData(String game, String zid, String blobName, Type operation, long eventTime, DataEncoder resource, boolean forceCreate) {
        SyncData objectForInsert = null;

        // Only resources that pass validation are persisted
        if(validResourceForSync(blobName, operation, resource, game, zid)) {
            // retrieves or creates the appropriate blob for the data to be dumped
            SyncBlob blob = this.mSyncDB.getBlob(game, zid, blobName, forceCreate);

            if(blob != null) {
                // Inserts into the database a persisted copy of the resource that needs to be sync'd
                // The sync flags and event type are also recorded along with resource persistence
                objectForInsert = new SyncData(operation, eventTime, resource.isTrackable(), resource.encodeData(), false, blob.getId());
                this.mSyncDB.getDataDao().insert(objectForInsert);

                // If it has not been provided an ID or it was provided an invalid ID, fail, as greenDao did not succeed
                if(objectForInsert.getId() == null || (objectForInsert.getId() != null && objectForInsert.getId() < 0)) {
                    Log.e(LOG_TAG, "Failed to add SyncData on insert");
                    objectForInsert = null;
                }
            }
            else {
                Log.e(LOG_TAG, "Failed to retrieve or insert blob with: (gameId, zId, dataname) "+game+", "+zid+", "+blobName);
            }
        }

        return objectForInsert;
    }

    /**
     * Validates the data being persisted.  The legal method can fail
     * for a number of reasons like the string being zero length or
     * the data resource received being null.
     *
     * @param blobName the name of the resource to be uniquely identified
     * @param operation the enumerated type of sync operation expected
     * @param resource the resource to be persisted and sync'd
     * @param game the game ID
     * @param zid the zid of the owning user
     * @return True if the data is valid, false otherwise
     */
    private boolean validResourceForSync(String blobName, Type operation, DataEncoder resource, String game, String zid) {
        boolean isValid = true;

        // The checks do not stop at the first failure, so every problem is logged in one pass.
        if(blobName == null || (blobName != null && blobName.length() == 0)) {
            Log.e(LOG_TAG, "DataSync resource name is null or empty");
            isValid = false;
        }

        if(operation == null) {
            Log.e(LOG_TAG, "DataSync resource type is null");
            isValid = false;
        }

        if(resource == null) {
            Log.e(LOG_TAG, "DataSync resource is null");
            isValid = false;
        }

        if(game == null || (game != null && game.length() == 0)) {
            Log.e(LOG_TAG, "Game ID is invalid, null or zero-length");
            isValid = false;
        }
        else if(zid == null || (zid != null && zid.length() == 0)) {
            Log.e(LOG_TAG, "zID is invalid, null or zero-length");
            isValid = false;
        }

        return isValid;
    }

    /**
     * Builds and returns a string happy dAPI.
     * @param user - The user to include in the session string
     * @param token - the token to add to the parameter set
     * @return a formatted session string
     */
    private String getSessionString(String user, String token) {
        final StringBuilder builder = new StringBuilder();
        builder.append("{\"user_id\":\"").append(user).append("\",")
        .append("\"access_token\":")
        .append("\"").append(token).append("\"}");

        return builder.toString();
    }

    /**
     * Returns the idnetification given the players social network ID
     * @param network - The ID of the social network this user is associated with
     * @param user - The ID of the user inside the social network
     * @return The string denoting the completion ID to inject into the dAPI paramter set
     */
    private String getUserString(SocialUtil.SNID network, String user) {
        // The network's toString() is joined with a colon, giving "<network>:<user>".
        return new StringBuilder(network.toString() + ":" + user).toString();
    }

    /**
     * The Meldelix Data Sync client for submitting data
     */
    private class ZSyncClient extends BaseClient {
        public ZSyncClient(Context context) {
            super(context);
        }

        /**
         * Submits an SDB method request for the sync database method
         * @param list - The list of operation meta objects to submit via sync.db to the service
         */
        public void submit(List<OperationMeta> list, boolean shouldFlush, ResponseListener<DAPIResponse> responseListener) {
            // A null or empty list is ignored without logging.
            if(list != null) {
                if(list.size() > 0) {
                    Gson gson = new GsonBuilder().setExclusionStrategies(new SerializedExclusion()).create();
                    String params = gson.toJson(list);

                    try {
                        DAPIRequest request = new DAPIRequest(mServerUrl, SYNC_METHOD, params, mApplicationId, mSocialNetworkId, getSessionString(mUserId, mSessionToken), 
                            getUserString(mSocialNetworkId, mUserId), responseListener );
                        // The request waits in the queue for a flush, which sends it in one batch
                        // with the other queued operations and the pending local rows.
                        request.setIsImmediate(false);
                        this.addRequestToQueue(request);
                        if(shouldFlush) {
                            this.flush();
                        }
                    }
                    catch(Exception e) {
                        // A request that cannot be built is only logged. The public method that
                        // called submit still returns true.
                        Log.e(LOG_TAG, "Error creating DAPIRequest: "+e.getMessage());
                    }
                }
            }
        }

        /**
         * Observation for data sync occurs on, this update executes previous to flushing the
         * queue to prevent multiple batches of similar data.
         */
        @Override
        public synchronized void update(Observable observable, Object data) {
            // This gate lets only one dispatch run until a response arrives. The flag is set
            // before super.update() so that a burst of notifications produces a single batch.
            // Later triggers are ignored until onSuccess or onError calls enableDataSync().
            if(!isSyncInProgress()) {
                disableDataSync();

                super.update(observable, data);
            }
        }

        /**
         * This method gives inheriting clients a chance to modify or inspect the current queue.
         * The passed in queue array is synchronized to block multiple queue accesses until the batching
         * process has completed.
         *
         * @return the batched request queue
         */
        @Override
        public synchronized List<BaseRequest<?>> preQueueDispatch(List<BaseRequest<?>> queue) {
            // This method will take all the requests, all the orher requests
            // and merge them with the internal collection of local events

            if(isInitialized()) {
                List<OperationMeta> localOperations = new ArrayList<OperationMeta>();

                // This is how the operations are get the data and wrap it up
                Gson gson = new GsonBuilder().setExclusionStrategies(new SerializedExclusion()).create();

                // Take each request and batch together unsent requests
                if(queue != null && queue.size() > 0) {
                    // Requests already queued through submit(), such as fetch, delete and rebase,
                    // are decoded back from their JSON args so their operations join the same
                    // batch. An entry whose args fail to parse is logged and contributes nothing.
                    for(BaseRequest<?> client : queue) {
                        if(client instanceof DAPIRequest) {
                            try {
                                final DAPIRequest request = (DAPIRequest) client;
                                java.lang.reflect.Type listType = new TypeToken<List<OperationMeta>>(){}.getType();
                                List<OperationMeta> sentData = gson.fromJson(request.getArgs(), listType);

                                if(sentData != null && sentData.size() > 0) {
                                    // With given request args, deserialize them
                                    // and add them to the running tab of operations
                                    localOperations.addAll(sentData);
                                }
                            } catch(JsonSyntaxException ex) {
                                Log.e(LOG_TAG, "JSON syntax error batching queue: "+ex.getMessage());
                            }
                        }
                    }
                }

                // All blobs of the active game are gathered, including blobs owned by other zids
                // that update() created.
                List<SyncBlob> blobs = mSyncDB.getBlobDao().queryBuilder()
                    .where(SyncBlobDao.Properties.GameId.eq(mGameId))
                    .list();

                if(blobs != null) {
                    // The list is rebuilt only when the blob query returns a list. It then holds
                    // exactly the rows placed into the batch below.
                    mCurrentSyncItems.clear();

                    for(SyncBlob blob : blobs) {
                        // Only unsynchronized, trackable rows are sent, oldest event first. Data
                        // inserted with isTrackable() false is stored locally but never reaches
                        // the server.
                        List<SyncData> blobItems = mSyncDB.getDataDao().queryBuilder()
                            .where(SyncDataDao.Properties.BlobId.eq(blob.getId()), SyncDataDao.Properties.IsSynchronized.eq(false), SyncDataDao.Properties.Trackable.eq(true))
                            .orderAsc(SyncDataDao.Properties.EventTime)
                            .list();

                        // Each blob with pending rows yields one OperationMeta carrying the blob's
                        // last sync time and this device's id and name.
                        if(blobItems != null && blobItems.size() > 0) {
                            // Map it with respect to the blob / game
                            OperationMeta map = new OperationMeta(blob.getGameId(), blob.getZId(), blob.getName(), "", mDeviceId, mDeviceName, blob.getLastSyncTime());

                            // Add using containers, this blob and other operations that refer to deltas
                            for(SyncData item : blobItems) {
                                map.getOperations().add(new Operation(item.getEventType(), item.getEventTime(), item.getData()));

                                // Map to deltas
                                if(item.getEventType() == Type.Update) {
                                    // Updates on another user's blob are sent as a delta: the blob name becomes the delta type and the blob type is cleared
                                    if(!mZid.equalsIgnoreCase(blob.getZId())) {
                                        map.setDeltaType(blob.getName());
                                        map.setBlobType("");
                                    }
                                }
                            }

                            // Keep track of every item sent so it can be marked synchronized on success
                            mCurrentSyncItems.addAll(blobItems);

                            // send to server
                            localOperations.add(map);
                        }
                    }
                }

                // Wrap the batched operations into a DAPIRequest object and return it as a single item
                // to the collection of requests, remove all others in that collection
                if(localOperations.size() > 0) {
                    List<BaseRequest<?>> newQueue = new ArrayList<BaseRequest<?>>();

                    String params = gson.toJson(localOperations);

                    try {
                        newQueue.add(new DAPIRequest(mServerUrl, SYNC_METHOD, params, mApplicationId, mSocialNetworkId, getSessionString(mUserId, mSessionToken), getUserString(mSocialNetworkId, mUserId), SyncManager.this));
                        // Only the single batched request survives. Every other queued request is
                        // dropped, including non-DAPIRequest entries whose args were never read,
                        // and all responses now go to this manager rather than to the listeners
                        // the original requests carried.
                        queue.clear();

                        return newQueue;
                    }
                    catch(Exception e) {
                        // If building the request throws, the original queue is returned, but
                        // mCurrentSyncItems already lists rows that were not sent.
                        Log.e(LOG_TAG, "Failed to batch queue: "+e.getMessage());
                    }
                }
            }

            // When not initialized or when nothing was batched, the queue passes through
            // unchanged.
            return queue;
        }
    }
}
