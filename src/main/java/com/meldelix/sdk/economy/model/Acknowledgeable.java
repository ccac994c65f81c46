package com.meldelix.sdk.economy.model;

/**
 * Represents an item that can be acknowledged.
 */
abstract public class Acknowledgeable {
    /**
     * There is no constructor; subclasses must set these fields themselves.
     */
    protected String mJSON;
    /**
     * This defaults to false until setAcknowledged is called.
     */
    protected boolean mAcknowledged;
    protected String mCode;

    /**
     * Returns the code associated with the item.
     *
     * @return The code associated with the item.
     */
    public String getCode() {
        return mCode;
    }

    /**
     * Returns the JSON associated with the item.
     *
     * @return The JSON associated with the item.
     */
    public String getJSON() {
        return mJSON;
    }

    /**
     * Determines if the item has been acknowledged by the client.
     *
     * @return True if the item was acknowledged by the client, false otherwise.
     */
    public boolean isAcknowledged() {
        return mAcknowledged;
    }

    /**
     * Sets whether or not the item was acknowledged(consumed) by the client.
     *
     * @param acknowledged Whether or not the item was acknowledged by the client.
     */
    public void setAcknowledged(boolean acknowledged) {
        // This only records the flag; nothing here persists it.
        mAcknowledged = acknowledged;
    }

    /**
     * Returns the item type. Eg. Transaction, virtual good, etc.
     *
     * @return The item type.
     */
    abstract public String getType();
}
