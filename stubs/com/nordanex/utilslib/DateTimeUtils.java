package com.nordanex.utilslib;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the maker's utility library, which is not to be had: only the members that the
 * downloader calls.
 */
public final class DateTimeUtils {

    private static final List<String> DAYS = Arrays.asList(
            "sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday");

    private DateTimeUtils() {
    }

    /**
     * A time of day written "H:mm" ("4:00", "22:00", or "9:5" as the downloader builds it) to
     * milliseconds after midnight.
     */
    public static long timeInMilliSecs(String time) {
        String[] parts = time.split(":");
        long minutes = Long.parseLong(parts[0].trim()) * 60 + Long.parseLong(parts[1].trim());
        return minutes * 60 * 1000;
    }

    /**
     * A lower-case weekday name to its number, Sunday 1 to Saturday 7 as in java.util.Calendar.
     */
    public static int enumerateDay(String day) {
        return DAYS.indexOf(day) + 1;
    }
}
