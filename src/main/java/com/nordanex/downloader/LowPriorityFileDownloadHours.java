package com.nordanex.downloader;

/**
 * It provides a pre - defined download window  around 4:00 am to 10:00 pm
 * for low priority downloads.
 */

public class LowPriorityFileDownloadHours extends DownloadWindowHours
{
    /**
     * allDay is false, so the window runs from 4:00 to 22:00 in 24-hour form.
     */
    public LowPriorityFileDownloadHours()
    {
        allDay = false;
        startTime = "4:00";
        endTime = "22:00";
    }
}
