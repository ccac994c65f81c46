package com.meldelix.core.localstorage.fileaccess;

import android.content.Context;

import java.io.File;

/**
 * Finds the SDK's local files: a path is taken relative to the storage of its file type.
 */
public class FileAccess {
    public enum FileType {
        /** The application's private files directory. */
        INTERNAL
    }

    private final Context mContext;

    public FileAccess(Context context) {
        mContext = context.getApplicationContext();
    }

    public File getFileObject(String path, FileType fileType) {
        return new File(mContext.getFilesDir(), path);
    }
}
