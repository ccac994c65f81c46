/*
 * Maps SyncBlob entities to SYNC_BLOB rows. The column order _id, GAME_ID, Z_ID, NAME,
 * LAST_SYNC_TIME is shared by Properties, the CREATE statement, bindValues (slots 1 to 5) and both
 * readEntity methods, so a change to a column must be made in all of them.
 */
package com.meldelix.sdk.sync.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "SYNC_BLOB".
*/
public class SyncBlobDao extends AbstractDao<SyncBlob, Long> {

    public static final String TABLENAME = "SYNC_BLOB";

    /**
     * Properties of entity SyncBlob.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property GameId = new Property(1, String.class, "gameId", false, "GAME_ID");
        public final static Property ZId = new Property(2, String.class, "zId", false, "Z_ID");
        public final static Property Name = new Property(3, String.class, "name", false, "NAME");
        /**
         * The only primitive property, so it can never be null, matching NOT NULL in the table.
         */
        public final static Property LastSyncTime = new Property(4, long.class, "lastSyncTime", false, "LAST_SYNC_TIME");
    };

    /**
     * Stays null when the one-argument constructor is used; entities attached by that DAO then get
     * no session, and SyncBlob.getData throws DaoException.
     */
    private DaoSession daoSession;

    public SyncBlobDao(DaoConfig config) {
        super(config);
    }

    public SyncBlobDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // '_id' INTEGER PRIMARY KEY becomes SQLite's rowid, so inserting a row whose id is NULL
        // gets a new key assigned.
        db.execSQL("CREATE TABLE " + constraint + "'SYNC_BLOB' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'GAME_ID' TEXT," + // 1: gameId
                "'Z_ID' TEXT," + // 2: zId
                "'NAME' TEXT," + // 3: name
                "'LAST_SYNC_TIME' INTEGER NOT NULL );"); // 4: lastSyncTime
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'SYNC_BLOB'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, SyncBlob entity) {
        // Clearing first matters because the statement is reused. A slot skipped below for a null
        // field must bind NULL, not keep the value from the previous entity.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String gameId = entity.getGameId();
        if (gameId != null) {
            stmt.bindString(2, gameId);
        }

        String zId = entity.getZId();
        if (zId != null) {
            stmt.bindString(3, zId);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(4, name);
        }
        // Always bound, because lastSyncTime is a primitive long.
        stmt.bindLong(5, entity.getLastSyncTime());
    }

    @Override
    protected void attachEntity(SyncBlob entity) {
        super.attachEntity(entity);
        // Gives each entity this DAO attaches the DAO's session, which SyncBlob.getData needs to
        // query its SyncData rows.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor column where this entity's columns begin, so column i is read at
        // offset + i.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public SyncBlob readEntity(Cursor cursor, int offset) {
        SyncBlob entity = new SyncBlob( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // gameId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // zId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // name
            cursor.getLong(offset + 4) // lastSyncTime
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, SyncBlob entity, int offset) {
        // Refreshes an existing entity in place, using the same column order as the constructing
        // readEntity.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setGameId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setZId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setLastSyncTime(cursor.getLong(offset + 4));
     }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(SyncBlob entity, long rowId) {
        // Copies the rowid SQLite assigned into the entity, so it carries its key after insert.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(SyncBlob entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        // true allows existing rows to be updated and refreshed through this DAO.
        return true;
    }
}
