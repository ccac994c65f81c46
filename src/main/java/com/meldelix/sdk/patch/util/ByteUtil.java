package com.meldelix.sdk.patch.util;

public class ByteUtil {
    /** Reads size bytes from position as a big-endian number. */
    public static long getLongFromBytes(byte[] data, int position, int size) {
        long value = 0;
        for (int i = 0; i < size; i++) {
            value = (value << 8) | (data[position + i] & 0xFF);
        }
        return value;
    }
}
