package com.nordanex.utilslib;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;

/**
 * Stand-in for the maker's utility library, which is not to be had: only the members that the
 * downloader calls.
 */
public final class CommonUtils {

    private CommonUtils() {
    }

    /**
     * True for a null cursor or one with no rows.
     */
    public static boolean isCursorEmpty(Cursor cursor) {
        return cursor == null || cursor.getCount() == 0;
    }

    /**
     * A User-Agent built from the application's name, its package and the Android release.
     */
    public static String getUserAgent(Context context, String applicationName) {
        return applicationName + " (" + context.getPackageName() + "; Android " + Build.VERSION.RELEASE + ")";
    }
}
