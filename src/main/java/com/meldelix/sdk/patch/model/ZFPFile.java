package com.meldelix.sdk.patch.model;

import com.meldelix.sdk.patch.util.ByteUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A fingerprint (.zfp) of a file, big-endian: the block size (4 bytes), the file's length (4
 * bytes), then for each block in order its Adler-32 (4 bytes) and MD5 (16 bytes). The checksums
 * map each distinct block to its first index; the later indices of the same block are repeats.
 */
public class ZFPFile {
    private static final int INT_SIZE = 4;

    private final int mBlockSize;
    private final int mFileLength;
    private final HashMap<AdlerChecksum, HashMap<MD5Checksum, Integer>> mChecksums =
            new HashMap<AdlerChecksum, HashMap<MD5Checksum, Integer>>();
    private final ArrayList<Integer> mRepeatedBlocks = new ArrayList<Integer>();

    public ZFPFile(byte[] data) throws Exception {
        mBlockSize = (int) ByteUtil.getLongFromBytes(data, 0, INT_SIZE);
        mFileLength = (int) ByteUtil.getLongFromBytes(data, INT_SIZE, INT_SIZE);
        if (mBlockSize <= 0 || mFileLength < 0) {
            throw new IllegalArgumentException("bad fingerprint header");
        }
        int blocks = (int) ((mFileLength + (long) mBlockSize - 1) / mBlockSize);
        if (data.length != 2 * INT_SIZE + blocks * (INT_SIZE + MD5Checksum.MD5_SIZE)) {
            throw new IllegalArgumentException("fingerprint of " + data.length + " bytes for " + blocks + " blocks");
        }
        int position = 2 * INT_SIZE;
        for (int i = 0; i < blocks; i++) {
            AdlerChecksum adler = new AdlerChecksum((int) ByteUtil.getLongFromBytes(data, position, INT_SIZE));
            HashMap<MD5Checksum, Integer> md5s = mChecksums.get(adler);
            if (md5s == null) {
                md5s = new HashMap<MD5Checksum, Integer>();
                mChecksums.put(adler, md5s);
            }
            MD5Checksum md5 = new MD5Checksum(data, position + INT_SIZE);
            if (md5s.containsKey(md5)) {
                mRepeatedBlocks.add(i);
            } else {
                md5s.put(md5, i);
            }
            position += INT_SIZE + MD5Checksum.MD5_SIZE;
        }
    }

    public int getBlockSize() {
        return mBlockSize;
    }

    public int getFileLength() {
        return mFileLength;
    }

    public HashMap<AdlerChecksum, HashMap<MD5Checksum, Integer>> getChecksums() {
        return mChecksums;
    }

    public ArrayList<Integer> getRepeatedBlocks() {
        return mRepeatedBlocks;
    }
}
