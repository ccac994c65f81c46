/*
 * Maps SyncData objects to the SYNC_DATA SQLite table for greenDAO. It creates and drops the
 * table, binds entity fields to statement parameters 1 to 7, and reads cursor columns back by
 * offsets 0 to 6. The Properties order, the CREATE TABLE column order, the bind indexes and both
 * readEntity methods all follow one sequence, so adding or moving a column means changing all of
 * them together. After an insert the generated row id is written back into the entity. It also
 * lists the rows sharing one blobId through a query that is built once and then reused.
 */
package com.meldelix.sdk.sync.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

/**
 * DAO for table "SYNC_DATA".
*/
public class SyncDataDao extends AbstractDao<SyncData, Long> {

    public static final String TABLENAME = "SYNC_DATA";

    /**
     * Properties of entity SyncData.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument is the column position used by the cursor offsets; Id is the only
         * primary key column and is stored as _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property EventTypeOrdinal = new Property(1, int.class, "eventTypeOrdinal", false, "EVENT_TYPE_ORDINAL");
        public final static Property EventTime = new Property(2, long.class, "eventTime", false, "EVENT_TIME");
        public final static Property Trackable = new Property(3, boolean.class, "trackable", false, "TRACKABLE");
        public final static Property Data = new Property(4, byte[].class, "data", false, "DATA");
        public final static Property IsSynchronized = new Property(5, Boolean.class, "isSynchronized", false, "IS_SYNCHRONIZED");
        public final static Property BlobId = new Property(6, long.class, "blobId", false, "BLOB_ID");
    };

    /**
     * Built lazily on the first call to _querySyncBlob_Data and kept for later calls; that
     * method's synchronization guards it.
     */
    private Query<SyncData> syncBlob_DataQuery;

    public SyncDataDao(DaoConfig config) {
        super(config);
    }
    
    public SyncDataDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // When ifNotExists is true, running this on a database that already has the table does
        // nothing instead of raising an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Declaring _id as INTEGER PRIMARY KEY makes SQLite use it as the row id, so inserting
        // with a NULL key produces a generated value. Booleans are stored as INTEGER 0 or 1, and
        // only DATA and IS_SYNCHRONIZED accept NULL.
        db.execSQL("CREATE TABLE " + constraint + "'SYNC_DATA' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'EVENT_TYPE_ORDINAL' INTEGER NOT NULL ," + // 1: eventTypeOrdinal
                "'EVENT_TIME' INTEGER NOT NULL ," + // 2: eventTime
                "'TRACKABLE' INTEGER NOT NULL ," + // 3: trackable
                "'DATA' BLOB," + // 4: data
                "'IS_SYNCHRONIZED' INTEGER," + // 5: isSynchronized
                "'BLOB_ID' INTEGER NOT NULL );"); // 6: blobId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'SYNC_DATA'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, SyncData entity) {
        // Clearing first makes any parameter skipped below for a null value bind as NULL, instead
        // of keeping a value bound earlier on the same statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // Leaving the key unbound inserts NULL, which lets SQLite assign the row id.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getEventTypeOrdinal());
        stmt.bindLong(3, entity.getEventTime());
        // Stored as 1 or 0, which matches the != 0 test used in readEntity.
        stmt.bindLong(4, entity.getTrackable() ? 1L: 0L);
 
        byte[] data = entity.getData();
        if (data != null) {
            stmt.bindBlob(5, data);
        }
 
        Boolean isSynchronized = entity.getIsSynchronized();
        if (isSynchronized != null) {
            stmt.bindLong(6, isSynchronized ? 1L: 0L);
        }
        stmt.bindLong(7, entity.getBlobId());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row, and the key is its first
        // column.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public SyncData readEntity(Cursor cursor, int offset) {
        // Nullable columns are tested with isNull before reading, so a NULL stays null instead of
        // passing through a numeric or blob getter.
        SyncData entity = new SyncData( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getInt(offset + 1), // eventTypeOrdinal
            cursor.getLong(offset + 2), // eventTime
            cursor.getShort(offset + 3) != 0, // trackable
            cursor.isNull(offset + 4) ? null : cursor.getBlob(offset + 4), // data
            cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0, // isSynchronized
            cursor.getLong(offset + 6) // blobId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, SyncData entity, int offset) {
        // Refreshes an existing object in place using the same column layout as the other
        // readEntity, so the two must be changed together.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setEventTypeOrdinal(cursor.getInt(offset + 1));
        entity.setEventTime(cursor.getLong(offset + 2));
        entity.setTrackable(cursor.getShort(offset + 3) != 0);
        entity.setData(cursor.isNull(offset + 4) ? null : cursor.getBlob(offset + 4));
        entity.setIsSynchronized(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0);
        entity.setBlobId(cursor.getLong(offset + 6));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(SyncData entity, long rowId) {
        // rowId is the value SQLite returned for the insert; because _id is the INTEGER PRIMARY
        // KEY, it equals the new key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(SyncData entity) {
        // A null entity yields a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */    
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets update calls be made on SyncData rows.
        return true;
    }
    
    /** Internal query to resolve the "data" to-many relationship of SyncBlob. */
    public synchronized List<SyncData> _querySyncBlob_Data(long blobId) {
        // Synchronized because the query is built once; each thread then takes its own copy of it
        // and binds blobId as parameter 0.
        if (syncBlob_DataQuery == null) {
            QueryBuilder<SyncData> queryBuilder = queryBuilder();
            // The blobId passed on the first call only seeds the built query; parameter 0 is bound
            // again below on every call, including the first.
            queryBuilder.where(Properties.BlobId.eq(blobId));
            syncBlob_DataQuery = queryBuilder.build();
        }
        Query<SyncData> query = syncBlob_DataQuery.forCurrentThread();
        query.setParameter(0, blobId);
        // Loads every row whose BLOB_ID equals blobId into a list, which is empty when nothing
        // matches.
        return query.list();
    }

}
