/*
 * Rebuilds a local file from a fingerprint that arrives as entity data, downloading only the
 * blocks it cannot find locally. run parses the fingerprint into a block size, a target length and
 * a table of Adler-32 and MD5 checksums per block, then sizes a scratch file. It slides a
 * one-block window over the existing local file byte by byte, copying each window that matches a
 * needed block to that block's offset in the scratch file. Blocks still unmatched go to the
 * delegate as byte ranges. Failure falls back to fetching the whole file unless the task is
 * cancelled.
 */
package com.meldelix.sdk.patch.task;

import com.meldelix.core.localstorage.fileaccess.FileAccess;
import com.meldelix.core.util.Log;
import com.meldelix.sdk.patch.digest.Adler32Helper;
import com.meldelix.sdk.patch.model.AdlerChecksum;
import com.meldelix.sdk.patch.model.MD5Checksum;
import com.meldelix.sdk.patch.model.PatcherFile;
import com.meldelix.sdk.patch.model.PatcherRange;
import com.meldelix.sdk.patch.model.ZFPFile;
import com.meldelix.sdk.patch.util.PatcherUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

public class FpTask extends BaseTask {
    private static final String LOG_TAG = "FpTask";
    private static final String MD5_DIGEST = "md5";
    private static final String READ_WRITE_TO_FS = "rwd";

    /**
     * Maps an Adler-32 value to the MD5 values of blocks with that value, each MD5 mapped to the
     * block's index in the target file. Entries are removed as blocks are matched, so whatever
     * remains must be downloaded.
     */
    private HashMap<AdlerChecksum, HashMap<MD5Checksum, Integer>> mChecksums;
    /** Blocks that repeat an earlier one: a match is copied to the first index only. */
    private ArrayList<Integer> mRepeatedBlocks;
    private int mBlockSize;
    private RandomAccessFile mScratchFile;
    private File mLocalFile;
    private int mDestSize;
    
    public FpTask(byte[] aEntityData, PatcherFile aPatcherFile, FileAccess aFileAccessManager, PatcherDelegate aPatcherFileObserver) {
        super(aEntityData, aPatcherFile, aFileAccessManager, aPatcherFileObserver);
    }

    private void notifyError() {
        cancel();
        getDelegate().onFileFailed(getPatcherFile());
    }
    
    private boolean isValidForPatching() {
        boolean valid = false;
        if (mLocalFile != null && mLocalFile.exists()) {
            // A local file shorter than one block cannot fill even the first window; for example,
            // with 4096-byte blocks a 3000-byte file goes to a full download.
            if (mLocalFile.length() < mBlockSize) {
                Log.d(LOG_TAG, "local file < blocksize");
            } else {
                valid = true;
            }
        } else {
            Log.d(LOG_TAG, "local file doesnt exist");
        }
        return valid;
    }
    
    /*
     * Opens the scratch file and sizes it to the destination file length 
     */
    private void prepareScratch() throws IOException {
        File scratch = getFileAccessManager().getFileObject(getPatcherFile().getLocalScratchPath(), PatcherUtil.getFileType());
        mScratchFile = new RandomAccessFile(scratch, READ_WRITE_TO_FS);
        // An existing scratch file of the target length is left as it is; otherwise it is
        // truncated or extended to mDestSize, so every block offset written later lies inside it.
        if (!scratch.exists() || scratch.length() != mDestSize) {
            mScratchFile.setLength(mDestSize);
        }
    }
    
    /**
     * The window is hashed in two pieces, starting at the helper's index and then wrapping to the
     * bytes before it.
     */
    private byte[] getMD5DigestFromAdlerHelper(Adler32Helper adlerHelper) throws NoSuchAlgorithmException {           
        MessageDigest md5 = MessageDigest.getInstance(MD5_DIGEST);
        int index = adlerHelper.getIndex();
        md5.update(adlerHelper.getBuffer(), index, adlerHelper.getLength());
        if (index > 0) {
            md5.update(adlerHelper.getBuffer(), 0, index);
        }
        return md5.digest();
    }
    
    /**
     * MD5 is computed only when the Adler value is known, so most positions are ruled out by the
     * cheap check alone. On a match the window is written at its block's offset in the same
     * wrapped order, for example index 2 with 4096-byte blocks seeks to 8192.
     */
    private boolean lookupAdler(int adler, long indx, Adler32Helper adlerHelper) throws NoSuchAlgorithmException, IOException {
        boolean found = false;
        AdlerChecksum adlerKey = new AdlerChecksum(adler);
        HashMap<MD5Checksum, Integer> md5Table = mChecksums.get(adlerKey);
        if (md5Table != null) {    
            MD5Checksum md5 = new MD5Checksum(getMD5DigestFromAdlerHelper(adlerHelper), 0);
            Integer index = md5Table.get(md5);
            if (index != null) {
                mScratchFile.seek(index.intValue() * mBlockSize);
                int bufIndex = adlerHelper.getIndex();
                mScratchFile.write(adlerHelper.getBuffer(), bufIndex, adlerHelper.getLength());
                if (bufIndex > 0) {
                    mScratchFile.write(adlerHelper.getBuffer(), 0, bufIndex); 
                }
                // Removing the matched entry stops the block from being written twice. An emptied
                // inner map is dropped so that later windows with this Adler value skip the MD5
                // step.
                md5Table.remove(md5);
                if (md5Table.size() == 0) {
                    mChecksums.remove(adlerKey);
                }
                found = true;
            }
        }
        return found;
    }
    
    private void patchFile() throws Exception {                
        final BufferedInputStream stream = new BufferedInputStream(new FileInputStream(mLocalFile));
        // initBuffer reads from the same stream as the loop below, so bytes it consumes to fill
        // the first window are not read again by the loop.
        Adler32Helper myAdler = new Adler32Helper(mBlockSize) {
            @Override
            public boolean initBuffer(byte[] buffer) {
                boolean ok = false;
                try {
                    stream.read(buffer);
                    ok = true;
                } catch(Exception e) {
                }
                return ok;
            }
        };
        try {
            int skip = myAdler.getValue();
            int bump;
            int value;
            long indx = 0;
            // The first full window is checked before the loop, and each later byte slides the
            // window by one position before the next check.
            lookupAdler(skip, indx, myAdler);
            while ((value = stream.read()) != -1) {
                if (isCancelled()) {
                    break;
                }
                bump = myAdler.bump(value);
                ++indx;
                lookupAdler(bump, indx, myAdler);
            }
        } finally {
            stream.close();
        }
    }
    
    private void requestSegments() {
        ArrayList<PatcherRange> unmatchedRanges = new ArrayList<PatcherRange>();
        // Repeated blocks are always added to the request list, whatever matching found.
        ArrayList<Integer> unmatched = new ArrayList<Integer>(mRepeatedBlocks);
        for(HashMap<MD5Checksum, Integer> checksum: mChecksums.values()) {
            unmatched.addAll(checksum.values());
        }
        for(Integer idx : unmatched) {
            // For example, block size 4096 and index 3 give the range 12288 to 16383, with the
            // end capped at the file's last byte, mDestSize - 1.
            unmatchedRanges.add(new PatcherRange(idx.intValue() * mBlockSize, Math.min(mDestSize - 1, (idx.intValue() + 1) * mBlockSize - 1)));
        }
        getDelegate().fetchRange(getPatcherFile(), unmatchedRanges, mScratchFile);
    }
   
    @Override
    public void run() {
        if (getDelegate() != null) {
            mLocalFile = getFileAccessManager().getFileObject(getPatcherFile().getLocalPath(), PatcherUtil.getFileType());
            ZFPFile zfpFile = null;
            try {
                zfpFile = new ZFPFile(getEntityData());
                mBlockSize = zfpFile.getBlockSize();
                mDestSize = zfpFile.getFileLength();
                mChecksums = zfpFile.getChecksums();
                mRepeatedBlocks = zfpFile.getRepeatedBlocks();
            } catch (Exception e) {
                notifyError();
            }
            // Patching needs a parsed fingerprint and a usable local file; otherwise control drops
            // through to the full fetch below.
            if (zfpFile != null && isValidForPatching()) {
                try {
                    if (isCancelled()) {
                        return;
                    }
                    prepareScratch();
                    if (isCancelled()) {
                        return;
                    }
                    patchFile();
                    if (isCancelled()) {
                        return;
                    }
                    requestSegments();
                    // Returning here skips the full fetch once ranges are requested; an exception
                    // in any step ends in that fetch instead.
                    return;
                } catch (Exception e) {
                    Log.d(LOG_TAG, "Failed to use fingerprint." + " While process full download.");
                }
            } 
            if (!isCancelled()) {
                getDelegate().fetch(getPatcherFile().getServerPath(), getPatcherFile());
            }
        }
    }
}
