package com.meldelix.sdk.sync.db;

import com.meldelix.sdk.sync.dao.DaoSession;
import com.meldelix.sdk.sync.dao.SyncBlob;
import com.meldelix.sdk.sync.dao.SyncBlobDao;
import com.meldelix.sdk.sync.dao.SyncData;
import com.meldelix.sdk.sync.dao.SyncDataDao;

import java.util.List;

/**
 * Access to the sync database through one session and its two data access objects. The objects
 * handed out are meant to be used only while isInitialized returns true. closeDb ends that state.
 */
public interface SyncDB
{

    /**
     * Retrieve the SyncDataDao store.
     */
    SyncDataDao getDataDao();

    /**
     * Retrieve the SyncBlobDao store.
     */
    SyncBlobDao getBlobDao();

    /**
     * Return the session binding these data access objects (daos) to SQLite
     */
    DaoSession getSession();

    /**
     * Completely shut down this db accessor
     */
    void closeDb();

    /**
     * Indicates whether the SyncDBAccessor has been properly initialized and is in a ready state
     *  for access to underlying data.
     *
     * @return only true if the accessor is open for business and data access
     */
    boolean isInitialized();

    /**
     * Performs a fetch of a SyncBlob from the DB.
     *
     * @param gameId the key value associated with the group (game)
     * @param zId the key value associated with the grouping ID (user)
     * @param dataType the key value associated with the name of the blob
     * @param createIfDoesntExist whether to create the blob when none is found
     *
     * @return a blob object if one is found, else null
     */
    SyncBlob getBlob(String gameId, String zId, String dataType, boolean createIfDoesntExist);

    /**
     * Utility method for removing SyncData from the default set.
     *
     * @param dataList the list of SyncData items to remove
     */
    void removeData(List<SyncData> dataList);
}
