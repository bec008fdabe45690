/*
 * Drives the downloader through its public DownloadManager calls against a local MockWebServer,
 * one test per job. Each test configures the manager, queues rows with request or start, and then
 * uses await to run the main looper until an expected broadcast or state appears. Outcomes are
 * read back three ways: the broadcast actions recorded by DownloadTestBase, the database rows read
 * through status and count, and the files written under dir. Allowance lets a test change the data
 * limit between two runs of the same queue.
 */
package com.nordanex.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.google.common.collect.Sets;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;

/** One test a job of JOBS.md, through DownloadManager and the receivers as an app uses them. */
public class DownloadJobsTest extends DownloadTestBase {

    /** The app's own data allowance. */
    static class Allowance implements DataUsageInterface {
        /**
         * Bytes counted so far and the allowance. Every accessor below is synchronized on the
         * instance, so a limit changed by the test never interleaves with a read or update made
         * through the interface.
         */
        long used;
        long limit;

        Allowance(long limit) {
            this.limit = limit;
        }

        public synchronized long getDataUsedBytes() { return used; }
        public synchronized void setDataUsedBytes(long bytes) { used = bytes; }
        public synchronized void setDataLimitBytes(long bytes) { limit = bytes; }
        public synchronized long getDataLimitBytes() { return limit; }
        public synchronized long addAndGetDataUsedBytes(long bytes) { return used += bytes; }
        public synchronized long addAndGetDataLimitBytes(long bytes) { return limit += bytes; }
        /**
         * A limit of 0 counts as exceeded before any byte is used, since 0 >= 0;
         * dataThresholdStopsDownloads relies on this to block the first start.
         */
        public synchronized boolean isDataLimitExceeded() { return used >= limit; }
    }

    @Test
    public void requestQueuesWithoutStarting() {
        // Only this row is built with HIGH priority; request() gives every other row MEDIUM.
        manager.request(request("a").newBuilder().totalFileSize(100).priority(DownloadPriority.HIGH).build());
        manager.request(Sets.newHashSet(request("b").newBuilder().totalFileSize(20).build(), request("c")));

        assertEquals(3, manager.getDownloadQueueSize());
        assertEquals(3, manager.getPendingDownloadCount());
        // Row c sets no size and is expected to add -1 to the sum: 100 + 20 + (-1) = 119.
        assertEquals(100 + 20 - 1, manager.getPendingDownloadContentSize());
        assertEquals(DownloadManager.STATUS_PENDING, status("b"));
        // request only queues rows, so no HTTP request may reach the server yet.
        assertEquals(0, server.getRequestCount());
        Cursor high = DownloadDAO.getInstance().getHighPriorityFiles();
        assertEquals(1, high.getCount());
        high.close();
    }

    @Test
    public void startDownloadsTheQueue() throws Exception {
        // Echoes the path back, so each file's content shows which URL served it.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody("body of " + request.getPath());
            }
        });
        manager.setApplicationName("HostApp");
        manager.request(request("one"));
        // start with a request queues it and starts the whole queue, so the row queued by the
        // plain request call is downloaded too.
        manager.start(request("two"));

        await(() -> actions().contains("download_queue_empty"));

        assertEquals("body of /one", read(new File(dir, "one")));
        assertEquals("body of /two", read(new File(dir, "two")));
        // After a download completes, no .part file may be left beside the final file.
        assertFalse(new File(dir, "one.part").exists());
        Cursor successful = manager.getSuccessFulDownloads();
        assertEquals(2, successful.getCount());
        successful.close();
        // takeRequest returns requests in arrival order; the first download asks for an open range
        // from byte 0.
        RecordedRequest first = server.takeRequest();
        assertEquals("GET", first.getMethod());
        assertEquals("bytes=0-", first.getHeader("Range"));
        // The User-Agent header is expected to begin with the name given to setApplicationName.
        assertTrue(first.getHeader("User-Agent").startsWith("HostApp"));
        // Downloads run one at a time and in order: each row's started, size-changed and complete
        // trio finishes before the next begins, and queue-empty comes only after both.
        assertEquals(Arrays.asList("download_started", "download_file_size_changed", "download_complete",
                "download_started", "download_file_size_changed", "download_complete", "download_queue_empty"), actions());
    }

    @Test
    public void oneScanStartsAtMostTheParallelLimit() throws Exception {
        // At 200 bytes a second the dispatcher sends 20 bytes every 100 ms, so each 100-byte body
        // takes about half a second and the first two rows are still running when the rows are
        // counted.
        server.setDispatcher(ranged(body(100), 200));
        manager.setParallelDownloadLimit(2);
        manager.request(Sets.newHashSet(request("p1"), request("p2"), request("p3")));

        manager.start();
        // Runs the main looper once, so exactly the scan posted by start runs before the count.
        shadowOf(Looper.getMainLooper()).idle();

        // The test takes a RETRIES value of 0 as the mark of a row the scan has started; with a
        // limit of 2, only two of the three rows carry it.
        assertEquals(2, count("RETRIES IS ?", "0"));
        // The third row still completes later, once a slot frees up.
        await(() -> times("download_complete") == 3);
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void failedDownloadIsRetriedAfterTheWait() throws Exception {
        // Responses are served in enqueue order: the first attempt gets 500 and the retry gets
        // "done".
        server.enqueue(new MockResponse().setResponseCode(500).setBody("busy"));
        server.enqueue(new MockResponse().setBody("done"));
        manager.setDownloadRetryWaitInSecs(1);
        manager.start(request("r"));

        await(() -> actions().contains("download_wait_time"));
        assertEquals(DownloadManager.STATUS_FAILED, status("r"));
        assertTrue(actions().contains("download_failed"));
        // broadcasts and actions() share indexes, so indexOf finds the wait-time intent and its
        // wait_time extra, which is expected to equal the 1-second wait.
        assertEquals(1L, broadcasts.get(actions().indexOf("download_wait_time")).getLongExtra("wait_time", 0));

        // idleFor advances the main looper's clock by the retry wait, so the delayed retry runs
        // without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(() -> actions().contains("download_complete"));
        assertEquals("done", read(new File(dir, "r")));
    }

    @Test
    public void retriesPastTheLimitDeleteTheRow() throws Exception {
        manager.setDownloadRetryWaitInSecs(1);
        manager.setDownloadRetryLimit(1);
        // The URL refuses every connection. With a retry limit of 1, the test expects two
        // failures, then retries_reached and the row's removal.
        manager.start(request("gone").newBuilder().serverPath(refusedUrl()).build());

        await(() -> actions().contains("download_wait_time"));
        assertEquals(DownloadManager.STATUS_FAILED, status("gone"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        await(() -> actions().contains("download_retries_reached"));
        assertEquals(0, manager.getDownloadQueueSize());
        assertEquals(2, times("download_failed"));
    }

    @Test
    public void nothingStartsInTheGivenHours() throws Exception {
        // A window spanning the whole day always holds the current time, and the test expects it
        // to block every start.
        final DownloadWindowHours wholeDay = new DownloadWindowHours();
        wholeDay.allDay = false;
        wholeDay.startTime = "0:00";
        wholeDay.endTime = "24:00";
        manager.setDownloadWindowHours(wholeDay);
        manager.start(request("h"));
        await(() -> actions().contains("not_download_hours"));

        // The second round clears the direct list and supplies the same window through the
        // interface; the interface's windows are expected to block too.
        manager.setDownloadWindowHours(new ArrayList<DownloadWindowHours>());
        manager.setDownloadWindowHoursInterface(() -> new ArrayList<>(Arrays.asList(wholeDay)));
        manager.start();
        // Waits for a second broadcast; both broadcasts must be not_download_hours, and no request
        // may reach the server.
        await(() -> actions().size() == 2);

        assertEquals(Arrays.asList("not_download_hours", "not_download_hours"), actions());
        assertEquals(DownloadManager.STATUS_PENDING, status("h"));
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void dataThresholdStopsDownloads() throws Exception {
        server.setDispatcher(ranged(body(20000), 0));
        // A limit of 0 makes the allowance exceeded from the outset, so the first start is
        // expected to send no request.
        Allowance allowance = new Allowance(0);
        manager.setDataUsageInterface(allowance);
        manager.start(request("d"));
        await(() -> actions().contains("download_threshold_reached"));
        assertEquals(0, server.getRequestCount());
        assertEquals(DownloadManager.STATUS_PENDING, status("d"));

        // A 10-byte limit lets the download begin; the test expects it to be stopped once usage
        // passes the limit, leaving the row CANCELLED_NO_BANDWIDTH and a non-empty .part file but
        // no final file.
        allowance.setDataLimitBytes(10);
        manager.start();
        await(() -> actions().contains("download_failed"));

        assertEquals(DownloadManager.STATUS_CANCELLED_NO_BANDWIDTH, status("d"));
        // A threshold broadcast is expected from each of the two runs.
        assertEquals(2, times("download_threshold_reached"));
        assertTrue(new File(dir, "d.part").length() > 0);
        assertFalse(new File(dir, "d").exists());
    }

    @Test
    public void progressIsReportedOnTheMainThread() throws Exception {
        server.setDispatcher(ranged(body(20000), 0));
        final List<Integer> progress = new ArrayList<>();
        final List<Thread> threads = new ArrayList<>();
        // Records each reported percent together with the thread that reported it.
        manager.setProgressUpdateInterface(percent -> {
            progress.add(percent);
            threads.add(Thread.currentThread());
        });
        manager.start(request("g"));
        await(() -> actions().contains("download_complete"));

        // The last report must be 100 and the first below 100, so at least two updates are
        // expected.
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertTrue(progress.get(0) < 100);
        // Every callback must arrive on the main looper's thread.
        for (Thread thread : threads) {
            assertEquals(Looper.getMainLooper().getThread(), thread);
        }
    }

    @Test
    public void pausedDownloadResumesFromItsPartFile() throws Exception {
        String body = body(4000);
        // At 4000 bytes a second the dispatcher sends 400 bytes every 100 ms, so the 4000-byte
        // body takes about a second and leaves time to pause it midway.
        server.setDispatcher(ranged(body, 4000));
        File part = new File(dir, "p.part");
        manager.start(request("p"));
        await(() -> manager.getBytesSoFarDownloaded() > 0);

        manager.pause();
        // Waits until the download thread has stopped, so the .part length read next no longer
        // changes.
        await(() -> !manager.checkForActiveDownloads());
        long kept = part.length();
        assertTrue(kept > 0 && kept < body.length());
        assertEquals(DownloadManager.STATUS_PAUSED, status("p"));
        assertTrue(actions().contains("download_paused"));

        manager.resume();
        await(() -> actions().contains("download_complete"));
        assertEquals(body, read(new File(dir, "p")));
        // The first recorded request is the original one from byte 0; the second is the resume,
        // which must ask for the range starting at the kept length.
        server.takeRequest();
        assertEquals("bytes=" + kept + "-", server.takeRequest().getHeader("Range"));

        // Without a content length, a paused download is still kept as paused.
        server.setDispatcher(new QueueDispatcher());
        // A chunked body carries no Content-Length header; it is sent at 400 bytes every 100 ms.
        server.enqueue(new MockResponse().setChunkedBody(body, 100).throttleBody(400, 100, TimeUnit.MILLISECONDS));
        manager.start(request("q"));
        await(() -> manager.getBytesSoFarDownloaded() > 0);
        manager.pause();
        await(() -> !manager.checkForActiveDownloads());
        assertEquals(DownloadManager.STATUS_PAUSED, status("q"));
    }

    @Test
    public void resetCancelsAndClears() throws Exception {
        server.setDispatcher(ranged(body(4000), 4000));
        File part = new File(dir, "c.part");
        manager.start(request("c"));
        // Waits for the first bytes on disk, so reset meets a download that is actually running.
        await(() -> part.length() > 0);

        // reset is expected to cancel the running download, delete its .part file and empty the
        // queue.
        assertTrue(manager.reset());
        await(() -> !manager.checkForActiveDownloads());

        assertTrue(actions().contains("download_cancelled"));
        assertFalse(part.exists());
        assertEquals(0, manager.getDownloadQueueSize());
    }

    @Test
    public void statisticsSumAndClear() throws Exception {
        // A single 5-byte body, so the lifetime and current-month counters must both read 5.
        server.enqueue(new MockResponse().setBody("12345"));
        manager.start(request("s"));
        await(() -> actions().contains("download_queue_empty"));

        assertEquals(5, manager.getBytesDownloadedSoFar());
        assertEquals(5, manager.getCurrentMonthDownloadedBytes());
        // Clearing is expected to report one statistics entry for the one download, after which
        // the lifetime count reads 0.
        assertEquals(1, manager.clearDownloadStatistics());
        assertEquals(0, manager.getBytesDownloadedSoFar());
        assertTrue(manager.truncateAllTables());
        assertEquals(0, manager.getDownloadQueueSize());
    }

    @Test
    public void readTimeoutSettingFailsASlowDownload() throws Exception {
        // The body is delayed 1 second, longer than the 200 ms read timeout set next.
        server.enqueue(new MockResponse().setBody("late").setBodyDelay(1, TimeUnit.SECONDS));
        manager.setReadTimeOutInMillis(200);
        manager.start(request("t"));

        await(() -> actions().contains("download_failed"));
        assertEquals(DownloadManager.STATUS_FAILED, status("t"));
    }

    @Test
    public void queueNotEmptySignalStartsPendingRows() throws Exception {
        server.enqueue(new MockResponse().setBody("queued"));
        manager.request(request("q"));

        // Sending the queue-not-empty action alone, without any start call, is expected to begin
        // the pending row.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_QUEUE_NOT_EMPTY));

        await(() -> actions().contains("download_complete"));
        assertEquals("queued", read(new File(dir, "q")));
    }
}
