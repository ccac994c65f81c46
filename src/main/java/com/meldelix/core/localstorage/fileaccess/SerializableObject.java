package com.meldelix.core.localstorage.fileaccess;

import java.io.Serializable;

/**
 * An object kept in local storage in serialized form, with hooks around its serialization.
 */
public abstract class SerializableObject implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract void preSerialize();

    public abstract void postInflation();
}
