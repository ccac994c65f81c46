package com.meldelix.sdk.patch.util;

import com.meldelix.core.localstorage.fileaccess.FileAccess;

public class PatcherUtil {
    /** Where the patcher keeps its files. */
    public static FileAccess.FileType getFileType() {
        return FileAccess.FileType.INTERNAL;
    }

    /** The first folder of a relative path with its separator, e.g. "art/" for "art/a/b.png"; "" for none. */
    public static String getRoot(String filename) {
        int slash = filename.indexOf('/');
        return slash < 0 ? "" : filename.substring(0, slash + 1);
    }
}
