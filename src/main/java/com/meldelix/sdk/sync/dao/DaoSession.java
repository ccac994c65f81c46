/*
 * Builds a greenDAO session over an open SQLite database that holds one DAO for SyncBlob entities
 * and one for SyncData entities. The constructor clones each DAO config taken from the shared map
 * and initializes the identity scope on that copy, so the setup is made on configs belonging to
 * this session. It then creates both DAOs and registers them, and clear() empties the two identity
 * scopes.
 */
package com.meldelix.sdk.sync.dao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.identityscope.IdentityScopeType;

import java.util.Map;

public class DaoSession extends AbstractDaoSession
{

    private final DaoConfig     syncBlobDaoConfig;
    private final DaoConfig     syncDataDaoConfig;

    private final SyncBlobDao   syncBlobDao;
    private final SyncDataDao   syncDataDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        // get() returns null when the map has no entry for SyncBlobDao.class, and clone() would
        // then throw, so the map must hold configs for both DAO classes.
        syncBlobDaoConfig = daoConfigMap.get(SyncBlobDao.class).clone();
        syncBlobDaoConfig.initIdentityScope(type);

        syncDataDaoConfig = daoConfigMap.get(SyncDataDao.class).clone();
        syncDataDaoConfig.initIdentityScope(type);

        syncBlobDao = new SyncBlobDao(syncBlobDaoConfig, this);
        syncDataDao = new SyncDataDao(syncDataDaoConfig, this);

        // Registering maps each entity class to its DAO, so the base session's generic entity
        // methods can find the right DAO.
        registerDao(SyncBlob.class, syncBlobDao);
        registerDao(SyncData.class, syncDataDao);
    }

    /**
     * Only cached entities are dropped; rows in the database are left as they are.
     */
    public void clear() {
        syncBlobDaoConfig.getIdentityScope().clear();
        syncDataDaoConfig.getIdentityScope().clear();
    }

    public SyncBlobDao getSyncBlobDao() {
        return syncBlobDao;
    }

    public SyncDataDao getSyncDataDao() {
        return syncDataDao;
    }

}
