/*
 * Holds one row of the SYNC_DATA table. That row is an event stored as its type's enum ordinal, an
 * event time, a trackable flag, an optional payload byte array, a nullable synchronized flag and
 * the blob id that groups it with other rows. SyncDataDao reads and writes these fields by column
 * position. The custom constructor, getEventType and setEventType convert between Sync.Type and
 * the stored ordinal, with -1 standing for no type.
 */
package com.meldelix.sdk.sync.dao;

import com.meldelix.sdk.sync.Sync;

/**
 * Entity mapped to table "SYNC_DATA".
 */
public class SyncData {

    /**
     * Boxed so null can mean not yet stored, in which case bindValues leaves the key unbound.
     */
    private Long id;
    /**
     * Holds Sync.Type.ordinal() or -1, so the value depends on enum declaration order: reordering
     * Sync.Type changes which type an already stored row maps back to.
     */
    private int eventTypeOrdinal;
    private long eventTime;
    private boolean trackable;
    private byte[] data;
    /**
     * Boxed, unlike trackable, so it can be null; the DAO then leaves IS_SYNCHRONIZED unbound and
     * reads a NULL column back as null.
     */
    private Boolean isSynchronized;
    private long blobId;

    public SyncData() {
    }

    public SyncData(Long id) {
        this.id = id;
    }

    public SyncData(Long id, int eventTypeOrdinal, long eventTime, boolean trackable, byte[] data, Boolean isSynchronized, long blobId) {
        this.id = id;
        this.eventTypeOrdinal = eventTypeOrdinal;
        this.eventTime = eventTime;
        this.trackable = trackable;
        this.data = data;
        this.isSynchronized = isSynchronized;
        this.blobId = blobId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getEventTypeOrdinal() {
        return eventTypeOrdinal;
    }

    public void setEventTypeOrdinal(int eventTypeOrdinal) {
        this.eventTypeOrdinal = eventTypeOrdinal;
    }

    public long getEventTime() {
        return eventTime;
    }

    public void setEventTime(long eventTime) {
        this.eventTime = eventTime;
    }

    public boolean getTrackable() {
        return trackable;
    }

    public void setTrackable(boolean trackable) {
        this.trackable = trackable;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public Boolean getIsSynchronized() {
        return isSynchronized;
    }

    public void setIsSynchronized(Boolean isSynchronized) {
        this.isSynchronized = isSynchronized;
    }

    public long getBlobId() {
        return blobId;
    }

    public void setBlobId(long blobId) {
        this.blobId = blobId;
    }

//    Custom Methods

    public SyncData(Sync.Type eventType, long eventTime, boolean trackable, byte[] data, boolean isSynchronized, long blobId) {
        id = null; // pk is null on insert, the DAO fills in the generated row id
        eventTypeOrdinal = (eventType != null) ? eventType.ordinal() : -1;
        this.eventTime = eventTime;
        this.trackable = trackable;
        this.data = data;
        // The primitive boolean parameter is autoboxed here, so rows built through this
        // constructor never carry a null isSynchronized.
        this.isSynchronized = isSynchronized;
        this.blobId = blobId;
    }


    /**
     * the type of this event.  ordinal builds up the underlying data store and we maintain ordinal for
     * naive update methods but downstream, we only care about the actual enum
     */
    public Sync.Type getEventType() {
        // Scans the Sync.Type values for a matching ordinal. For example, ordinal 2 returns the
        // third declared constant, while -1 or any ordinal at or beyond the number of constants
        // matches nothing and yields null.
        Sync.Type response = null;
        for (Sync.Type type : Sync.Type.values()) {
            if (eventTypeOrdinal == type.ordinal()) {
                response = type;
                break;
            }
        }
        return response;
    }

    public void setEventType(Sync.Type eventType) {
        eventTypeOrdinal = (eventType != null) ? eventType.ordinal() : -1;
    }
}
