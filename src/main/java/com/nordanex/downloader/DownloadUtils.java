/*
 * Static helpers for the downloader. They check whether the current time of day falls inside
 * configured download windows and compute the start of the current month for monthly byte totals.
 * They also hold one shared OkHttpClient and ask the DownloadManager's data usage hook whether
 * downloads may use data. The window checks compare times as milliseconds from DateTimeUtils and
 * log errors instead of throwing them.
 */
package com.nordanex.downloader;

import android.util.Log;

import com.nordanex.utilslib.DateTimeUtils;
import com.nordanex.utilslib.logging.LogUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

final class DownloadUtils {

    public static final String LOG_LABEL = "DownloadUtils";
    /**
     * A single client with a 10 s connect timeout and a 30 s read timeout, shared by every caller
     * of getOkHttpClient along with its connection pool.
     */
    private static final OkHttpClient okHttpClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    static String TAG = "com.nordanex";

    /**
     * Returns true only when the window is not all-day, its start is before its end, and the
     * current time lies in the range from start (inclusive) to end (exclusive). An all-day window,
     * an inverted window or an exception all give false.
     */
    static boolean checkDownloadHours(Calendar now, DownloadWindowHours downloadHours) {

        boolean result = false;
        try {

            if (!downloadHours.allDay) {

                String startTime = downloadHours.startTime;
                String endTime = downloadHours.endTime;
                long startTimeInMS = DateTimeUtils.timeInMilliSecs(startTime);
                long endTimeInMS = DateTimeUtils.timeInMilliSecs(endTime);
                // A window whose start equals or follows its end, such as 22:00 to 06:00, never
                // matches.
                if (startTimeInMS < endTimeInMS) {

                    String currentTime = now.get(Calendar.HOUR_OF_DAY) + ":" + now.get(Calendar.MINUTE);
                    long currentTimeMS = DateTimeUtils.timeInMilliSecs(currentTime);

                    // For a 09:00 to 17:00 window, 16:59 gives true and 17:00 gives false, because
                    // the end is excluded.
                    result = (currentTimeMS >= startTimeInMS && currentTimeMS < endTimeInMS);

                } else {
                    Log.i(TAG, LOG_LABEL + " Download Window end time is past of start time " + "for the day which is illogical");
                    result = false;
                }
            }
        } catch (Exception exception) {
            LogUtils.logException(exception, LOG_LABEL);
        }
        return result;
    }

    /**
     * Gives false for the whole list if any entry is all-day, and also for an empty list.
     * Otherwise it gives true when at least one valid window contains the current time.
     */
    static boolean checkDownloadHours(Calendar now, ArrayList<DownloadWindowHours> downloadWindow) {

        boolean result = false;
        try {

            if (checkForAllDay(downloadWindow)) return false;
            for (DownloadWindowHours downloadWindowHours : downloadWindow) {

                String startTime = downloadWindowHours.startTime;
                String endTime = downloadWindowHours.endTime;
                long startTimeInMS = DateTimeUtils.timeInMilliSecs(startTime);
                long endTimeInMS = DateTimeUtils.timeInMilliSecs(endTime);

                if (startTimeInMS < endTimeInMS) {

                    String currentTime = now.get(Calendar.HOUR_OF_DAY) + ":" + now.get(Calendar.MINUTE);
                    long currentTimeMS = DateTimeUtils.timeInMilliSecs(currentTime);

                    // OR-ing means a later window that does not match cannot clear an earlier
                    // match; inverted windows are logged and skipped.
                    result |= (currentTimeMS >= startTimeInMS && currentTimeMS < endTimeInMS);
                } else {

                    Log.i(TAG, LOG_LABEL + " Download Window end time is past " + "of start time for the day which is illogical");
                }
            }
        } catch (Exception exception) {
            LogUtils.logException(exception, LOG_LABEL);
        }
        return result;
    }

    /**
     * Midnight on day 1 of the current month, in the default time zone.
     */
    static long getMonthStartDatetime() {
        Calendar cal = Calendar.getInstance();

        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    private static boolean checkForAllDay(ArrayList<DownloadWindowHours> downloadWindow) {
        boolean result = false;
        for (DownloadWindowHours downloadWindowHours : downloadWindow) {
            // True as soon as one entry is all-day, though the loop still visits every entry.
            result |= downloadWindowHours.allDay;
        }
        return result;
    }

    static OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    static boolean dataAvailable() {
        DataUsageInterface dataUsageInterface = DownloadManager.instance().getDataUsageInterface();
        // When no data usage interface is registered, data counts as available.
        return dataUsageInterface == null || !dataUsageInterface.isDataLimitExceeded();
    }
}
