package com.nordanex.utilslib.logging;

import android.util.Log;

/**
 * Stand-in for the maker's utility library, which is not to be had: only the member that the
 * downloader calls, logging through android.util.Log.
 */
public final class LogUtils {

    private LogUtils() {
    }

    public static void logException(Exception exception, String label) {
        Log.e(label, String.valueOf(exception.getMessage()), exception);
    }
}
