package com.nordanex.downloader;

import android.util.Log;

import com.nordanex.utilslib.DateTimeUtils;
import com.nordanex.utilslib.logging.LogUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * This class represents the utility class
 */

public class Util {
    /**
     * This label is used for logging purpose
     */
    public static final String LOG_LABEL = "Util";

    /**
     * Default Log TAG
     */
    public static String TAG = "com.nordanex";

    /**
     * Default download threshold in Bytes
     */
    public static final long DOWNLOAD_THRESHOLD = 10 * 1024 * 1024 * 1024L;    //10 GB

    /**
     * HTTP Client instance to be used for all the downloads
     */
    private static final OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();


    /**
     * This method checks for download hour on the basis of the start and end time from the download window hours.
     * @param now the current calendar instance
     * @param downloadHours the download window hours with the start and end time
     * @return true if inside the window false otherwise
     */
    public static boolean checkDownloadHours(Calendar now, DownloadWindowHours downloadHours) {

        boolean result = false;
        // Any exception, such as a null window or an unparseable time, is logged and gives false,
        // so a bad window never opens downloads.
        try {
            // first check if the downloadhours have all day as true or not
            if (!downloadHours.allDay) {

                String startTime = downloadHours.startTime;
                String endTime = downloadHours.endTime;

                // Start must be strictly before end, so a window crossing midnight (22:00 to
                // 06:00) or of zero length (08:00 to 08:00) is rejected. An allDay window skips
                // all of this and also returns false.
                long startTimeInMS = DateTimeUtils.timeInMilliSecs(startTime);
                long endTimeInMS = DateTimeUtils.timeInMilliSecs(endTime);

                //If the time is illogical for the days , then log it and return false
                if (startTimeInMS < endTimeInMS) {

                    //Get the current time
                    String currentTime = now.get(Calendar.HOUR_OF_DAY) + ":" + now.get(Calendar.MINUTE);

                    //Convert the time to milliseconds
                    long currentTimeInMS = DateTimeUtils.timeInMilliSecs(currentTime);

                    //check the range of time
                    if (currentTimeInMS >= startTimeInMS && currentTimeInMS < endTimeInMS) {
                        // Start is inclusive and end exclusive, to the minute. With 09:00 to
                        // 17:00, 09:00 matches and 17:00 does not, while 16:59:59 counts as 16:59
                        // because seconds are dropped.
                        result = true; //The download can start
                    }

                } else {
                    //The window duration i.e. the end time is before the start time which is clearly illogical
                    result = false;
                    Log.i(Util.TAG, "Util Download Window end time is past of start time for the day which is illogical");
                }
            }

        } catch (Exception e) {
            LogUtils.logException(e, LOG_LABEL);
        }

        return result;
    }

    /**
     * This function checks for the download hours when multiple intervals are defined for a particular day.
     * If current time exists in any of the intervals return true otherwise return false.
     * @param now the current calendar instance
     * @param downloadHours the list of download window hours
     * @return true if the current time is within any of the interval otherwise false.
     */
    public static boolean checkDownloadHours(Calendar now, ArrayList<DownloadWindowHours> downloadHours) {

        boolean result = false;
        try {
            // first check if the downloadhours have all day as true or not
            if (checkForAllDay(downloadHours)) {
                // Any allDay window makes the whole list return false at once, before bounded
                // windows are looked at.
                return result; //return false if any of the windows is all day
            }

            // The result is true if any bounded window contains now. Reversed or zero-length
            // windows are logged and skipped, and an empty list gives false. An exception midway
            // keeps the matches found before it.
            for (DownloadWindowHours downloadWindowHours : downloadHours) {
                String startTime = downloadWindowHours.startTime;
                String endTime = downloadWindowHours.endTime;

                long startTimeInMS = DateTimeUtils.timeInMilliSecs(startTime);
                long endTimeInMS = DateTimeUtils.timeInMilliSecs(endTime);

                //If the time is illogical for the days , then log it and skip the interval
                if (startTimeInMS < endTimeInMS) {

                    //Get the current time
                    String currentTime = now.get(Calendar.HOUR_OF_DAY) + ":" + now.get(Calendar.MINUTE);

                    //Convert the time to milliseconds
                    long currentTimeInMS = DateTimeUtils.timeInMilliSecs(currentTime);

                    //check the range of time
                    result = result || (currentTimeInMS >= startTimeInMS && currentTimeInMS < endTimeInMS);

                } else {
                    //The window duration i.e. the end time is before the start time which is clearly illogical
                    Log.i(Util.TAG, "Util Download Window end time is past of start time for the day which is illogical");
                }
            }
        } catch (Exception e) {
            LogUtils.logException(e, LOG_LABEL);
        }

        return result;
    }

    /**
     * To get the current month start datetime in milliseconds
     *
     * @return the start of the current month in milliseconds
     */
    public static long getMonthStartDatetime() {
        // Calendar.getInstance uses the device's default time zone, so this is local midnight on
        // day 1 of the current month.
        Calendar now = Calendar.getInstance();
        now.set(Calendar.DAY_OF_MONTH, 1);
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);

        return now.getTimeInMillis();
    }

    /**
     * This utility method is to check whether all day exists in the array list or not
     *
     * @param downloadHours the array list of <tt>DownloadWindowHours</tt> on the basis of which the allDay key window is checked
     * @return true if the one of the list element has all day window else false
     */
    public static boolean checkForAllDay(ArrayList<DownloadWindowHours> downloadHours) {
        // False for an empty list; true as soon as any element is allDay.
        boolean result = false;

        for (DownloadWindowHours downloadWindowHours : downloadHours) {
            result = result || downloadWindowHours.allDay;
        }
        return result;
    }

    /**
     * One client serves all downloads, so they share its connection pool and the 10 s connect and
     * 30 s read timeouts.
     */
    static OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }
}
