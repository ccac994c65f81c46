package com.meldelix.sdk.patch.model;

import com.meldelix.core.localstorage.fileaccess.SerializableObject;
import com.meldelix.sdk.patch.util.PatcherUtil;

/**
 * CLASS TO UNIQUELY IDENTIFY A FILE TO THE PATCHER
 */
public class PatcherFile extends SerializableObject {
    /**
     * Appended to the full local path, so "a/b.png" gets the scratch file "a/b.png._zfp".
     */
    public static final String SCRATCH_EXT = "._zfp"; 
    private static final String TOC_EXT = ".toc";
    private static final String ZFP_EXT = ".zfp";
    private static final long serialVersionUID = -2923297270653889920L;

    private PatcherFile mAssociatedPatcherFile;
    private PatcherConfiguration mPatcherConfiguration;
    private String mFilename;
    private boolean mIsFetchingHashedFiles;
    private String mMd5;

    public PatcherFile(PatcherConfiguration aPatcherConfiguration, String aFilename, boolean aIsFetchingHashedFiles) {
        this(aPatcherConfiguration, aFilename, aIsFetchingHashedFiles, null);
    }
    
    public PatcherFile(PatcherConfiguration aPatcherConfiguration, String aFilename, boolean aIsFetchingHashedFiles, String aMd5) {
        this.mPatcherConfiguration = aPatcherConfiguration;
        this.mFilename = aFilename;
        this.mIsFetchingHashedFiles = aIsFetchingHashedFiles;
        this.mMd5 = aMd5;
    }

    
    /**
     * Returns whether the file is a TOC.
     */
    public boolean isToc() {
        // Extensions are compared against the lowercased file name. "X.TOC" matches, so these
        // constants must stay lowercase.
        return isFileType(mFilename,TOC_EXT);
    }
    
    /**
     * Returns whether the file is a fingerprint file.
     */
    public boolean isFingerprint() {
        return isFileType(mFilename,ZFP_EXT);
    }

    /**
     * Gets the server URL to download the file
     * @return - The HTTP server URL.
     */
    public String getServerPath() {
        // The TOC always uses its own URL, even when hashed fetching is on.
        String lServerPath = null;
        
        if (isToc()) {
            // The TOC has its own configured URL.
            lServerPath = mPatcherConfiguration.getTOCURL();
        } else {
            if (mIsFetchingHashedFiles) {
                // If fetching hashed files, the server name is the MD5 plus the file's extension.
                String lFilename = mMd5 + getFileExtension();
                lServerPath = mPatcherConfiguration.getBaseServerAssetsURL() + lFilename;
            } else {
                // The file name already ends with the extension.
                lServerPath = mPatcherConfiguration.getBaseServerAssetsURL() + mFilename;
            }
        }
        
        return lServerPath;
    }
    
    /**
     * Gets the local file extension including the period. If there is no file extension, then an 
     * empty string is returned.
     * @return - The files extension including the period.
     */
    public String getFileExtension() {
        String lExtension = "";
        
        // Only the last period counts, so "a.tar.gz" gives ".gz" and "README" gives "".
        int lLastPeriod = mFilename.lastIndexOf(".");
        if (lLastPeriod >= 0) {
            lExtension = mFilename.substring(lLastPeriod);
        }
        
        return lExtension;
    }
    
    /**
     * Convenience method to get the path on the local file system
     * @return - The path where the model represents a file on the file system
     */
    public String getLocalPath() {
        // The base path is joined without a separator, so it must end with one for the result to
        // fall inside it.
        return mPatcherConfiguration.getBaseClientFileSystemPath() + mFilename;
    }

    /**
     * Gets the root folder of a file, prefixed with the base server assets URL.
     * @return - Base server assets URL followed by the root folder of the file.
     */
    public String getLocalFolder() {
        String lRoot = PatcherUtil.getRoot(mFilename);
        return mPatcherConfiguration.getBaseServerAssetsURL() + lRoot;
    }

    /**
     * Convenience method to get the path of the scratch file
     * @return - The path of the "scratch" file
     */
    public String getLocalScratchPath() {
        return getLocalPath() + SCRATCH_EXT;
    }

    /**
     * The relative path of the file
     */
    public String getFileName() {
        return mFilename;
    }

    /**
     * Gets the base configuration from the patcher
     */
    public PatcherConfiguration getPatcherConfiguration() {
        return mPatcherConfiguration;
    }

    public void setAssociatedPatcherFile(PatcherFile aAssociatedPatcherFile) {
        mAssociatedPatcherFile = aAssociatedPatcherFile;
    }
    
    public PatcherFile getAssociatedPatcherFile() {
        return mAssociatedPatcherFile;
    }

    
    @Override
    public void preSerialize() {
    }

    @Override
    public void postInflation() {
    }

    /**
     * Returns false when either argument is null, instead of throwing.
     */
    private boolean isFileType(String lFile, String lExtension) {
        boolean isFile = false;
        if (lFile != null && lExtension != null)
        {
            isFile = lFile.toLowerCase().endsWith(lExtension);
        }
        return isFile;
    }
}
