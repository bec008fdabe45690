/*
 * Checks the handler register, the window-hour checks, the month start and the request builder's
 * argument checks. The two copies of checkDownloadHours, in Util and DownloadUtils, each in a
 * single-window and a list form, are run against the same cases through BiPredicate method
 * references. These tests drive no downloads; they use only the fresh singletons and application
 * from DownloadTestBase.
 */
package com.nordanex.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.function.BiPredicate;

import org.junit.Test;

/** The handler register, the window-hour helpers and the request checks. */
public class HelpersTest extends DownloadTestBase {

    /**
     * Does nothing on a download; only its instance identity matters to the register checks.
     */
    static class FileHandler extends AbstractDownloadHandler {
        FileHandler(Context context) {
            super(context);
        }

        @Override
        public void handleDownload(Download download) {
        }
    }

    /**
     * Builds a bounded window with allDay false, unlike the default-built DownloadWindowHours.
     */
    private static DownloadWindowHours window(String start, String end) {
        DownloadWindowHours window = new DownloadWindowHours();
        window.allDay = false;
        window.startTime = start;
        window.endTime = end;
        return window;
    }

    private static ArrayList<DownloadWindowHours> list(DownloadWindowHours... windows) {
        return new ArrayList<>(Arrays.asList(windows));
    }

    @Test
    public void firstRegistrationWinsAndUnknownTagsGetTheDummy() {
        DownloadHandlerRegister register = DownloadHandlerRegister.getInstance();
        FileHandler first = new FileHandler(app);
        FileHandler dummy = new FileHandler(app);

        // Registration is first-come: a second handler under the same tag returns false and the
        // first is kept.
        assertTrue(register.registerHandler("apk", first));
        assertFalse(register.registerHandler("apk", new FileHandler(app)));
        assertSame(first, register.getHandler("apk"));
        // An unknown tag gets null until a handler is registered under "dummy"; after that, every
        // unknown tag resolves to the dummy.
        assertNull(register.getHandler("video"));
        register.registerHandler("dummy", dummy);
        assertSame(dummy, register.getHandler("video"));
        // Unregistering a tag that was never registered returns false. Once "apk" is removed it
        // falls back to the dummy, and it can be registered again.
        assertTrue(register.unregisterHandler("apk"));
        assertFalse(register.unregisterHandler("video"));
        assertSame(dummy, register.getHandler("apk"));
        assertTrue(register.registerHandler("apk", first));
    }

    @Test
    public void windowHoursHoldNowOnlyInsideABoundedWindow() {
        // Fixes the time of day at 10:30 on today's date.
        Calendar now = Calendar.getInstance();
        now.set(Calendar.HOUR_OF_DAY, 10);
        now.set(Calendar.MINUTE, 30);
        // The BiPredicate type on the left picks which overload each method reference binds to.
        BiPredicate<Calendar, DownloadWindowHours> utilOne = Util::checkDownloadHours;
        BiPredicate<Calendar, DownloadWindowHours> downloadUtilsOne = DownloadUtils::checkDownloadHours;
        BiPredicate<Calendar, ArrayList<DownloadWindowHours>> utilList = Util::checkDownloadHours;
        BiPredicate<Calendar, ArrayList<DownloadWindowHours>> downloadUtilsList = DownloadUtils::checkDownloadHours;

        for (BiPredicate<Calendar, DownloadWindowHours> one : Arrays.asList(utilOne, downloadUtilsOne)) {
            assertTrue(one.test(now, window("9:00", "17:00")));
            // The start is inclusive and the end exclusive: 10:30 lies inside 10:30–10:31 but not
            // inside 9:00–10:30.
            assertTrue(one.test(now, window("10:30", "10:31")));
            assertFalse(one.test(now, window("9:00", "10:30")));
            // A window crossing midnight, 17:00–9:00, is not matched, and neither is a
            // default-built window.
            assertFalse(one.test(now, window("17:00", "9:00")));
            assertFalse(one.test(now, new DownloadWindowHours()));
        }
        for (BiPredicate<Calendar, ArrayList<DownloadWindowHours>> any : Arrays.asList(utilList, downloadUtilsList)) {
            // The list form is true when any one window holds the time; here only the third does.
            assertTrue(any.test(now, list(window("17:00", "9:00"), window("8:00", "9:00"), window("10:00", "11:00"))));
            assertFalse(any.test(now, list(window("8:00", "9:00"), window("11:00", "12:00"))));
            // Although 10:00–11:00 holds 10:30, a list that also contains a default-built window
            // is expected to return false; an empty list is false too.
            assertFalse(any.test(now, list(window("10:00", "11:00"), new DownloadWindowHours())));
            assertFalse(any.test(now, list()));
        }
        // checkForAllDay is expected to be true once the list contains a default-built window and
        // false for bounded windows alone.
        assertTrue(Util.checkForAllDay(list(window("8:00", "9:00"), new DownloadWindowHours())));
        assertFalse(Util.checkForAllDay(list(window("8:00", "9:00"))));
    }

    @Test
    public void monthStartIsMidnightOfTheFirst() {
        Calendar now = Calendar.getInstance();
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(Util.getMonthStartDatetime());

        assertEquals(now.get(Calendar.MONTH), start.get(Calendar.MONTH));
        assertEquals(1, start.get(Calendar.DAY_OF_MONTH));
        // None of these fields can be negative, so a sum of 0 means each of them is 0.
        assertEquals(0, start.get(Calendar.HOUR_OF_DAY) + start.get(Calendar.MINUTE)
                + start.get(Calendar.SECOND) + start.get(Calendar.MILLISECOND));
    }

    @Test
    public void builderRefusesEmptyValuesAndSizesUpToZero() {
        DownloadRequest.Builder builder = new DownloadRequest.Builder();

        // Each setter rejects an empty string, a null or a size of 0 when called, by throwing
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> builder.filename(""));
        assertThrows(IllegalArgumentException.class, () -> builder.type(""));
        assertThrows(IllegalArgumentException.class, () -> builder.serverPath(""));
        assertThrows(IllegalArgumentException.class, () -> builder.localPath(null));
        assertThrows(IllegalArgumentException.class, () -> builder.foreignId(""));
        assertThrows(IllegalArgumentException.class, () -> builder.totalFileSize(0));
    }
}
