package com.meldelix.sdk.patch.task;

import com.meldelix.sdk.patch.model.PatcherFile;
import com.meldelix.sdk.patch.model.PatcherRange;

import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * The caller's side of a patch task: it fetches what the task could not find locally.
 */
public interface PatcherDelegate {
    /** The blocks found locally are in scratch; these ranges (ends included) are still missing. */
    void fetchRange(PatcherFile file, ArrayList<PatcherRange> ranges, RandomAccessFile scratch);

    /** Nothing could be patched: the whole file is to be fetched from serverUrl. */
    void fetch(String serverUrl, PatcherFile file);

    void onFileFailed(PatcherFile file);
}
