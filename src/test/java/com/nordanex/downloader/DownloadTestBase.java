/*
 * Gives each test a fresh process-like start. Before each test it clears the singleton field of
 * five classes by reflection, creates DownloadManager on the main thread, registers a receiver
 * that records the library's broadcasts, and starts MockWebServer. Helpers build requests, serve
 * ranged bodies, poll while idling the main looper, and read rows back. After each test it cancels
 * all downloads and waits until none is active before shutting the server down, so no download
 * thread is still using it.
 */
package com.nordanex.downloader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each test starts from fresh singletons, as an app process would, with DownloadManager created on
 * the main thread, MockWebServer on localhost as the server and the library's broadcasts recorded.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DownloadTestBase {

    /**
     * Prefix shared by every library action; actions() strips it, so tests compare only the
     * suffix.
     */
    static final String ACTION = "com.nordanex.downloader.intent.action.";

    Application app;
    DownloadManager manager;
    MockWebServer server;
    File dir;
    /**
     * Intents in arrival order. The receiver runs on the main looper, so intents are appended only
     * while a test idles that looper.
     */
    final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUpManager() throws Exception {
        // Each listed class must declare a static field named singleton; otherwise
        // getDeclaredField throws and setup fails.
        for (Class<?> type : new Class<?>[]{DownloadManager.class, DatabaseHelper.class, DownloadDAO.class,
                DownloadStatisticsDAO.class, DownloadHandlerRegister.class}) {
            Field singleton = type.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        // After the reset, create builds a new manager bound to the test application.
        manager = DownloadManager.create(app);
        dir = new File(app.getFilesDir(), "downloads");
        IntentFilter filter = new IntentFilter();
        // Only these eleven actions are recorded; any other broadcast is ignored by the tests.
        for (String action : new String[]{"download_started", "download_file_size_changed", "download_complete",
                "download_failed", "download_wait_time", "download_retries_reached", "download_queue_empty",
                "not_download_hours", "download_threshold_reached", "download_paused", "download_cancelled"}) {
            filter.addAction(ACTION + action);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter, Context.RECEIVER_EXPORTED);
        server = new MockWebServer();
        server.start();
    }

    @After
    public void stopDownloads() throws Exception {
        // Cancelling before the shutdown stops download threads from still talking to the server.
        manager.cancelAll();
        await(() -> !manager.checkForActiveDownloads());
        server.shutdown();
    }

    /**
     * Every request defaults to type "file", MEDIUM priority, the URL path /name and the local
     * path dir/name; tests change any of these through newBuilder.
     */
    DownloadRequest request(String name) {
        return new DownloadRequest.Builder().filename(name).type("file")
                .serverPath(server.url("/" + name).toString())
                .localPath(new File(dir, name).getPath()).priority(DownloadPriority.MEDIUM).build();
    }

    /** Serves body from the offset that the request's "Range: bytes=N-" asks for. */
    static Dispatcher ranged(final String body, final long bytesPerSecond) {
        return new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String range = request.getHeader("Range");
                // Strips the "bytes=" prefix and the trailing dash: "bytes=2-" gives 2. This
                // relies on every request sending an open Range header.
                int from = Integer.parseInt(range.substring("bytes=".length(), range.length() - 1));
                // Sends 200 for the whole body and 206 when resuming from an offset.
                MockResponse response = new MockResponse().setResponseCode(from == 0 ? 200 : 206)
                        .setBody(body.substring(from));
                // Sends a tenth of the rate every 100 ms: 4000 gives 400 bytes per tick. A rate of
                // 0 or less serves the body unthrottled.
                return bytesPerSecond > 0 ? response.throttleBody(bytesPerSecond / 10, 100, TimeUnit.MILLISECONDS) : response;
            }
        };
    }

    /** A URL on this machine where nothing listens, so the connection is refused. */
    static String refusedUrl() throws Exception {
        // Starting and then shutting down a server yields a local port that nothing listens on any
        // more.
        MockWebServer closed = new MockWebServer();
        closed.start();
        String url = closed.url("/gone").toString();
        closed.shutdown();
        return url;
    }

    /** Runs the main looper, as Android would, until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Allows 20 seconds; past that the assertion fails with "timed out".
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idle delivers queued broadcasts and posted callbacks; the sleep that follows gives
            // worker threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction().substring(ACTION.length()));
        }
        return actions;
    }

    long times(String action) {
        return actions().stream().filter(action::equals).count();
    }

    int status(String name) {
        // Returns -1 when no row has that file name, as after a row is deleted.
        Cursor cursor = manager.query(null, "FILENAME IS ?", new String[]{name});
        try {
            return cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex(DownloadContract.DOWNLOAD_STATUS)) : -1;
        } finally {
            cursor.close();
        }
    }

    int count(String selection, String... args) {
        Cursor cursor = manager.query(null, selection, args);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static String body(int length) {
        StringBuilder body = new StringBuilder();
        while (body.length() < length) {
            // Repeats the digits 0 to 9, so length 12 gives "012345678901"; a body served from the
            // wrong offset reads differently.
            body.append(body.length() % 10);
        }
        return body.toString();
    }
}
