package com.nordanex.utilslib;

import java.io.File;

/**
 * Stand-in for the maker's utility library, which is not to be had: only the member that the
 * downloader calls.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Makes the folder with its parents; true if it exists afterwards.
     */
    public static boolean createDir(File dir) {
        return dir.isDirectory() || dir.mkdirs();
    }
}
