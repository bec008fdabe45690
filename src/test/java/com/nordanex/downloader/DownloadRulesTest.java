/*
 * Checks the rules the jobs rest on: which rows a queue scan picks, how an existing .part file
 * decides the Range header and the size check, and how a failure broadcast without a download id
 * is handled. Rows are written straight through DownloadDAO with a chosen status, so a scan meets
 * a prepared mix of running, failed and pending rows.
 */
package com.nordanex.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.common.collect.Sets;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;

/** The rules that the jobs rest on: the queue scan, the part file, the listener. */
public class DownloadRulesTest extends DownloadTestBase {

    /**
     * Writes a row directly with the given status, bypassing request, so states such as RUNNING or
     * FAILED can be seeded.
     */
    private void insert(String name, int status, DownloadPriority priority, String url) {
        Download download = new Download(request(name).newBuilder().priority(priority).serverPath(url).build());
        download.downloadStatus = status;
        DownloadDAO.getInstance().enqueueDownload(download);
    }

    @Test
    public void scanTakesFailedRowsFirstByPriorityWithinFreeSlots() throws Exception {
        // Every seeded row points at a refused URL, so no download can succeed.
        String refused = refusedUrl();
        insert("running", DownloadManager.STATUS_RUNNING, DownloadPriority.HIGH, refused);
        insert("failedLow", DownloadManager.STATUS_FAILED, DownloadPriority.LOW, refused);
        insert("failedHigh", DownloadManager.STATUS_FAILED, DownloadPriority.HIGH, refused);
        insert("pendingHigh", DownloadManager.STATUS_PENDING, DownloadPriority.HIGH, refused);
        // With one row already RUNNING and a limit of 2, one slot is free. Of the three waiting
        // rows, the test expects failedHigh to take it: failed rows come before pending ones, and
        // HIGH before LOW.
        manager.setParallelDownloadLimit(2);

        manager.start();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, count("RETRIES IS ?", "0"));
        assertEquals(1, count("RETRIES IS ? AND FILENAME IS ?", "0", "failedHigh"));
    }

    @Test
    public void lowPriorityHoursApplyWhenTheFirstRowIsLow() throws Exception {
        LowPriorityFileDownloadHours lowHours = new LowPriorityFileDownloadHours();
        lowHours.startTime = "0:00";
        lowHours.endTime = "24:00";
        // The low-priority hours cover the whole day, so the low row is expected to stay pending
        // with a not_download_hours broadcast, while the high row still downloads.
        manager.setLowPriorityDownloadHours(new ArrayList<>(Arrays.asList(lowHours)));
        server.enqueue(new MockResponse().setBody("high"));
        manager.request(Sets.newHashSet(request("low").newBuilder().priority(DownloadPriority.LOW).build(),
                request("high").newBuilder().priority(DownloadPriority.HIGH).build()));

        manager.start();
        await(() -> actions().contains("not_download_hours"));

        assertEquals("high", read(new File(dir, "high")));
        assertEquals(DownloadManager.STATUS_PENDING, status("low"));
    }

    @Test
    public void partFileIsResumedOrDiscardedAndSizeIsChecked() throws Exception {
        server.setDispatcher(ranged("abcd", 0));
        dir.mkdirs();
        // long.part holds 9 bytes, more than the stated size of 4, and is expected to be discarded
        // and fetched again from 0. short.part holds 2 bytes and is expected to resume with
        // bytes=2-.
        Files.write(new File(dir, "long.part").toPath(), "abcdEXTRA".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "short.part").toPath(), "ab".getBytes(StandardCharsets.UTF_8));
        manager.setParallelDownloadLimit(2);
        manager.request(request("long").newBuilder().totalFileSize(4).build());
        manager.start(request("short").newBuilder().totalFileSize(4).build());
        await(() -> times("download_complete") == 2);

        assertEquals("abcd", read(new File(dir, "long")));
        assertEquals("abcd", read(new File(dir, "short")));
        // The two downloads run in parallel and their requests arrive in either order, so ranges
        // are keyed by path.
        Map<String, String> ranges = new HashMap<>();
        for (int i = 0; i < 2; i++) {
            RecordedRequest recorded = server.takeRequest();
            ranges.put(recorded.getPath(), recorded.getHeader("Range"));
        }
        assertEquals("bytes=0-", ranges.get("/long"));
        assertEquals("bytes=2-", ranges.get("/short"));

        // The row claims 10 bytes but the server sends 4, so the size check is expected to fail it
        // and leave no final file.
        manager.start(request("wrong").newBuilder().totalFileSize(10).build());
        await(() -> actions().contains("download_failed"));
        assertEquals(DownloadManager.STATUS_FAILED, status("wrong"));
        assertFalse(new File(dir, "wrong").exists());
    }

    @Test
    public void failureWithoutDownloadIdChangesNothing() {
        manager.request(request("x"));

        // The failure intent carries no download id. The test expects no TIMER_DELAY message on
        // the queue handler and the row still pending; only the broadcast itself is recorded.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_FAILED));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(manager.getDownloadQueueHandler().hasMessages(DownloadQueueHandler.TIMER_DELAY));
        assertEquals(Arrays.asList("download_failed"), actions());
        assertEquals(DownloadManager.STATUS_PENDING, status("x"));
    }
}
