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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;

/** One test a job of JOBS.md, through DownloadManager and the receivers as an app uses them. */
public class DownloadJobsTest extends DownloadTestBase {

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static String body(int length) {
        StringBuilder body = new StringBuilder();
        while (body.length() < length) {
            body.append(body.length() % 10);
        }
        return body.toString();
    }

    @Test
    public void requestQueuesWithoutStarting() {
        manager.request(new DownloadRequest.Builder().filename("a").serverPath(server.url("/a").toString())
                .localPath(new File(dir, "a").getPath()).totalFileSize(100).build());
        manager.request(Sets.newHashSet(request("b").newBuilder().totalFileSize(20).build(), request("c")));

        assertEquals(3, manager.getDownloadQueueSize());
        assertEquals(3, manager.getPendingDownloadCount());
        assertEquals(100 + 20 - 1, manager.getPendingDownloadContentSize());
        assertEquals(DownloadManager.STATUS_PENDING, status("b"));
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void startDownloadsTheQueue() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody("body of " + request.getPath());
            }
        });
        manager.setApplicationName("HostApp");
        manager.request(request("one"));
        manager.start(request("two"));

        await(() -> actions().contains("download_queue_empty"));

        assertEquals("body of /one", read(new File(dir, "one")));
        assertEquals("body of /two", read(new File(dir, "two")));
        assertFalse(new File(dir, "one.part").exists());
        assertEquals(DownloadManager.STATUS_SUCCESSFUL, status("one"));
        assertEquals(DownloadManager.STATUS_SUCCESSFUL, status("two"));
        Cursor successful = manager.getSuccessFulDownloads();
        assertEquals(2, successful.getCount());
        successful.close();
        RecordedRequest first = server.takeRequest();
        assertEquals("GET", first.getMethod());
        assertEquals("bytes=0-", first.getHeader("Range"));
        assertTrue(first.getHeader("User-Agent").startsWith("HostApp"));
        assertEquals(Arrays.asList("download_started", "download_file_size_changed", "download_complete",
                "download_started", "download_file_size_changed", "download_complete", "download_queue_empty"), actions());
    }
}
