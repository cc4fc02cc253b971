package com.cyrotia.audioguide.data.download;

import java.io.File;

/**
 * File helpers of the downloads.
 */
public final class Utils {
    private Utils() {
    }

    /** Creates the folders above the given file path; true when they exist afterwards. */
    public static boolean createFolderForFile(String filePath) {
        File parent = new File(filePath).getAbsoluteFile().getParentFile();
        return parent == null || parent.isDirectory() || parent.mkdirs();
    }
}
