/*
 * Holds a 16-byte MD5 digest as two longs so it can serve as a hash map key compared by value. The
 * first eight bytes at the given position become the high half and the next eight become the low
 * half.
 */
package com.meldelix.sdk.patch.model;

import com.meldelix.sdk.patch.util.ByteUtil;

public class MD5Checksum {
    public static final int MD5_SIZE = 16;
    private static final int HIGH_SIZE = 8;
    private static final int LOW_SIZE = 8;

    private long mHighBits;
    private long mLowBits;

    /**
     * data needs 16 bytes from position onward; for example, position 0 reads bytes 0 to 7 and
     * then 8 to 15.
     */
    public MD5Checksum(byte [] data, int position) {
        mHighBits = ByteUtil.getLongFromBytes(data, position, HIGH_SIZE);
        mLowBits = ByteUtil.getLongFromBytes(data, position + HIGH_SIZE, LOW_SIZE);
    }
    
    @Override
    public boolean equals(Object o) {
        if (o instanceof MD5Checksum) {
            return ((MD5Checksum)o).mHighBits == mHighBits &&
                ((MD5Checksum)o).mLowBits == mLowBits;    
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        // Nothing fancy, just use the lower 32 bits 
        return (int)mLowBits;
    }
    
    @Override
    public String toString() {
        return String.format("#%16X", mHighBits) + "," + String.format("#%16X", mLowBits);
    }
}
