/*
 * Holds what each patch task shares: the entity bytes, the target file, file access and the
 * delegate to report to. It also holds a cancel flag, set by cancel() and read through
 * isCancelled().
 */
package com.meldelix.sdk.patch.task;

import com.meldelix.core.localstorage.fileaccess.FileAccess;
import com.meldelix.sdk.patch.model.PatcherFile;

/**
 * A patcher job for one file, run on a worker thread; it can be cancelled.
 */
public abstract class BaseTask implements Runnable {
    private final byte[] mEntityData;
    private final PatcherFile mPatcherFile;
    private final FileAccess mFileAccessManager;
    private final PatcherDelegate mDelegate;
    /**
     * volatile, so a cancel() from another thread is seen by the worker thread running the task
     * without any locking.
     */
    private volatile boolean mCancelled;

    public BaseTask(byte[] entityData, PatcherFile patcherFile, FileAccess fileAccessManager, PatcherDelegate delegate) {
        mEntityData = entityData;
        mPatcherFile = patcherFile;
        mFileAccessManager = fileAccessManager;
        mDelegate = delegate;
    }

    public void cancel() {
        mCancelled = true;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    public byte[] getEntityData() {
        return mEntityData;
    }

    public PatcherFile getPatcherFile() {
        return mPatcherFile;
    }

    public FileAccess getFileAccessManager() {
        return mFileAccessManager;
    }

    public PatcherDelegate getDelegate() {
        return mDelegate;
    }
}
