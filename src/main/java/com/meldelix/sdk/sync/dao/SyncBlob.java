package com.meldelix.sdk.sync.dao;

import java.util.List;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table "SYNC_BLOB": one named record of a player in a game, with the time of its
 * last sync; its events are the SYNC_DATA rows whose BLOB_ID is its id.
 */
public class SyncBlob {

    private Long id;
    private String gameId;
    private String zId;
    private String name;
    private long lastSyncTime;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    private List<SyncData> data;

    public SyncBlob(Long id, String gameId, String zId, String name, long lastSyncTime) {
        this.id = id;
        this.gameId = gameId;
        this.zId = zId;
        this.name = name;
        this.lastSyncTime = lastSyncTime;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public String getZId() {
        return zId;
    }

    public void setZId(String zId) {
        this.zId = zId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getLastSyncTime() {
        return lastSyncTime;
    }

    public void setLastSyncTime(long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<SyncData> getData() {
        if (data == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            SyncDataDao targetDao = daoSession.getSyncDataDao();
            List<SyncData> dataNew = targetDao._querySyncBlob_Data(id);
            synchronized (this) {
                if (data == null) {
                    data = dataNew;
                }
            }
        }
        return data;
    }
}
