/*
 * Holds one day's download window. A new instance defaults to today's US-English weekday name,
 * all-day, empty start and end times, and a dayOrderId taken from DateTimeUtils.
 */
package com.nordanex.downloader;

import com.nordanex.utilslib.DateTimeUtils;

import java.util.Calendar;
import java.util.Locale;

public class DownloadWindowHours {

    public int dayOrderId;
    public String day;
    public boolean allDay;
    public String startTime;
    public String endTime;

    public DownloadWindowHours() {

        Calendar now = Calendar.getInstance(Locale.US);
        day = now.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US);
        allDay = true;
        startTime = "";
        endTime = "";
        dayOrderId = DateTimeUtils.enumerateDay(day.toLowerCase());
    }
}
