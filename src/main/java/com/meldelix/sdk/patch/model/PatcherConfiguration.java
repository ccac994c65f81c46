package com.meldelix.sdk.patch.model;

import java.io.Serializable;

/**
 * Where patched files come from and go: the table of contents' URL, the assets' base URL and the
 * local base path (each base ends with its separator).
 */
public class PatcherConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String mTOCURL;
    private final String mBaseServerAssetsURL;
    private final String mBaseClientFileSystemPath;

    public PatcherConfiguration(String tocURL, String baseServerAssetsURL, String baseClientFileSystemPath) {
        mTOCURL = tocURL;
        mBaseServerAssetsURL = baseServerAssetsURL;
        mBaseClientFileSystemPath = baseClientFileSystemPath;
    }

    public String getTOCURL() {
        return mTOCURL;
    }

    public String getBaseServerAssetsURL() {
        return mBaseServerAssetsURL;
    }

    public String getBaseClientFileSystemPath() {
        return mBaseClientFileSystemPath;
    }
}
