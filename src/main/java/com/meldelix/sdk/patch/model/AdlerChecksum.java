/*
 * Wraps an Adler-32 value so it can key a HashMap; equality and hash are the int itself.
 */
package com.meldelix.sdk.patch.model;

public class AdlerChecksum {
    private final int mValue;

    public AdlerChecksum(int adler) {
        mValue = adler;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AdlerChecksum && ((AdlerChecksum) o).mValue == mValue;
    }

    @Override
    public int hashCode() {
        return mValue;
    }
}
