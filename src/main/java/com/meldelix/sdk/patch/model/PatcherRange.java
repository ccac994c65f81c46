package com.meldelix.sdk.patch.model;

/**
 * A byte range of a file, both ends included.
 */
public class PatcherRange {
    private final int mStart;
    private final int mEnd;

    public PatcherRange(int start, int end) {
        mStart = start;
        mEnd = end;
    }

    public int getStart() {
        return mStart;
    }

    public int getEnd() {
        return mEnd;
    }
}
