package com.meldelix.sdk.patch.digest;

/**
 * Adler-32, as zlib computes it, of a window of blockSize bytes that rolls one byte at a time.
 * initBuffer fills the first window; the window is kept in a circular buffer whose oldest byte is
 * at getIndex().
 */
public abstract class Adler32Helper {
    private static final int MOD = 65521;

    private final byte[] mBuffer;
    private int mIndex;
    private long mA = 1;
    private long mB;
    private boolean mStarted;

    public Adler32Helper(int blockSize) {
        mBuffer = new byte[blockSize];
    }

    public abstract boolean initBuffer(byte[] buffer);

    /** The checksum of the first window. */
    public int getValue() {
        if (!mStarted) {
            mStarted = true;
            initBuffer(mBuffer);
            for (byte b : mBuffer) {
                mA = (mA + (b & 0xFF)) % MOD;
                mB = (mB + mA) % MOD;
            }
        }
        return value();
    }

    /** Drops the oldest byte, adds inByte (0 to 255), and answers the new checksum. */
    public int bump(int inByte) {
        getValue();
        int out = mBuffer[mIndex] & 0xFF;
        mBuffer[mIndex] = (byte) inByte;
        mIndex = (mIndex + 1) % mBuffer.length;
        mA = Math.floorMod(mA - out + inByte, MOD);
        mB = Math.floorMod(mB - (long) mBuffer.length * out + mA - 1, MOD);
        return value();
    }

    private int value() {
        return (int) ((mB << 16) | mA);
    }

    public byte[] getBuffer() {
        return mBuffer;
    }

    public int getIndex() {
        return mIndex;
    }

    /** How many bytes of the window lie from getIndex() to the buffer's end. */
    public int getLength() {
        return mBuffer.length - mIndex;
    }
}
