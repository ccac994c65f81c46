/*
 * All setup happens in the constructor. A null context, or any exception while opening, leaves
 * mInitialized false and the DAOs null, and the getters then log an error but still return null.
 * closeDb clears the session cache and closes the database, and nothing here opens it again
 * afterwards. getBlob finds a blob by its three keys and can insert one when none is found, while
 * removeData deletes a batch of SyncData rows inside one transaction.
 */
package com.meldelix.sdk.sync.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.meldelix.core.util.Log;
import com.meldelix.sdk.sync.dao.DaoMaster;
import com.meldelix.sdk.sync.dao.DaoSession;
import com.meldelix.sdk.sync.dao.SyncBlob;
import com.meldelix.sdk.sync.dao.SyncBlobDao;
import com.meldelix.sdk.sync.dao.SyncData;
import com.meldelix.sdk.sync.dao.SyncDataDao;

import java.util.List;

/**
 * Opens the sync database through greenDao and exposes its session and data access objects.
 */
public class SyncDBHelper implements SyncDB
{

    private static final String LOG_TAG = "SyncDBHelper";

    /**
     * Becomes true only after the session and both DAOs have been obtained, and false again in
     * closeDb.
     */
    private boolean mInitialized;
    private SQLiteDatabase mDb;
    private DaoSession mSessionDao;
    private SyncDataDao mDataDao;
    private SyncBlobDao mBlobDao;

    public SyncDBHelper(Context context, String name) {
        mInitialized = false;

        if (context != null) {
            try {
                DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context, name, null);
                mDb = helper.getWritableDatabase();
                DaoMaster masterDao = new DaoMaster(mDb);
                mSessionDao = masterDao.newSession();

                mDataDao = mSessionDao.getSyncDataDao();
                mBlobDao = mSessionDao.getSyncBlobDao();

                mInitialized = true;
            } catch (Exception ex) {
                // The failure is only logged, so callers learn of it through isInitialized.
                Log.e(LOG_TAG, ex.getMessage());
            }
        }
    }

    public void closeDb() {
        // A second call, or a call after setup never opened the database, does nothing because of
        // this check.
        if (mDb != null && mDb.isOpen()) {
            mDataDao = null;
            mBlobDao = null;

            // Clearing the identity scopes before closing drops cached entities, so none of them
            // stays held through the session.
            mSessionDao.clear();
            mSessionDao = null;

            mDb.close();
            mInitialized = false;
        }
    }


    public SyncDataDao getDataDao() {
        if (!mInitialized) {
            Log.e(LOG_TAG, "Sync DB accessor is not initialized, data access object is null or invalid");
        }

        return mDataDao;
    }

    public SyncBlobDao getBlobDao() {
        if (!mInitialized) {
            Log.e(LOG_TAG, "Sync DB accessor is not initialized, blob access object is null or invalid");
        }

        return mBlobDao;
    }

    public boolean isInitialized() {
        return mInitialized;
    }


    public DaoSession getSession() {
        if (!mInitialized) {
            Log.e(LOG_TAG, "Sync DB accessor is not initialized, session access object is null or invalid");
        }

        return mSessionDao;
    }


    public SyncBlob getBlob(String gameId, String zId, String dataName, boolean createIfDoesntExist) {
        SyncBlob retBlob = null;
        // Each of the three keys must be non-null and non-empty; otherwise null is returned
        // without running any query.
        if (gameId != null && gameId.length() > 0 && zId != null && zId.length() > 0 && dataName != null && dataName.length() > 0) {
            // unique() gives null when no row matches and throws when more than one row does.
            retBlob = mBlobDao.queryBuilder().where(
                    SyncBlobDao.Properties.GameId.eq(gameId),
                    SyncBlobDao.Properties.ZId.eq(zId),
                    SyncBlobDao.Properties.Name.eq(dataName)
            ).unique();

            // A new blob is inserted when none was found, or when the one found has a negative id;
            // otherwise the found blob is returned.
            if (createIfDoesntExist && (retBlob == null || (retBlob != null && retBlob.getId() != null && retBlob.getId() < 0))) {
                retBlob = new SyncBlob(null, gameId, zId, dataName, 0L);

                long rsp = mBlobDao.insert(retBlob);

                // a negative row id means the insert failed
                if (rsp < 0) {
                    Log.e(LOG_TAG, "Could not create blob on forced create");
                    retBlob = null;
                }
            }
        }

        return retBlob;
    }

    public void removeData(List<SyncData> dataList) {
        if (dataList != null && dataList.size() > 0) {
            // runInTx commits all the deletes together, and an exception from any delete rolls
            // back the ones made before it.
            mSessionDao.runInTx(new Runnable() {
                @Override
                public void run() {
                for (SyncData item : dataList) {
                    // Each delete finds its row through the item's key, so every item must already
                    // have been stored and carry an id.
                    mDataDao.delete(item);
                }
                }
            });
        }
    }
}
