package com.nordanex.downloader;

import android.content.Context;
import android.database.Cursor;
import android.os.Message;
import android.util.Log;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Process-wide singleton holding download settings, the window-hour lists and the in-memory set of
 * running DownloaderTasks; the download rows themselves are kept in the database through
 * DownloadDAO.
 */
public final class DownloadManager {

    private static final String LOG_LABEL = "download.DownloadManager";

    /**
     * Status values are distinct bits, so several can be combined in one int and tested with a
     * mask.
     */
    public static final int STATUS_PENDING = 1 << 0;
    public static final int STATUS_RUNNING = 1 << 1;
    public static final int STATUS_PAUSED = 1 << 2;
    public static final int STATUS_SUCCESSFUL = 1 << 3;
    public static final int STATUS_FAILED = 1 << 4;
    public static final int STATUS_CANCELLED = 1 << 5;
    /**
     * 33 equals STATUS_CANCELLED | STATUS_PENDING (32 + 1), so a mask test for either of those
     * bits also matches this value.
     */
    public static final int STATUS_CANCELLED_NO_BANDWIDTH = 33;

    public static final int ERROR_UNKNOWN = 1000;

    public static final int ERROR_FILE_ERROR = 1001;

    public static final int ERROR_UNHANDLED_HTTP_CODE = 1002;

    public static final int ERROR_HTTP_DATA_ERROR = 1004;


    /**
     * Broadcast this intent action when the download is complete and the file is successfully saved
     */
    public static final String ACTION_DOWNLOAD_COMPLETE = "com.nordanex.downloader.intent.action.download_complete";

    /**
     * Broadcast this intent action when the download fails
     */
    public static final String ACTION_DOWNLOAD_FAILED = "com.nordanex.downloader.intent.action.download_failed";

    /**
     * Broadcast this intent action when the download is started
     */
    public static final String ACTION_DOWNLOAD_STARTED = "com.nordanex.downloader.intent.action.download_started";

    /**
     * Broadcast this intent action when the download threshold is reached based on settings defined when this library is configured
     */
    public static final String ACTION_DOWNLOAD_THRESHOLD_REACHED = "com.nordanex.downloader.intent.action.download_threshold_reached";

    /**
     * Broadcast this intent when the download is cancelled
     */
    public static final String ACTION_DOWNLOAD_CANCELLED = "com.nordanex.downloader.intent.action.download_cancelled";

    /**
     * Broadcast this intent when the download is paused
     */
    public static final String ACTION_DOWNLOAD_PAUSED = "com.nordanex.downloader.intent.action.download_paused";

    /**
     * Broadcast this intent when the there are no valid download files for some reason
     */
    public static final String ACTION_DOWNLOAD_QUEUE_EMPTY = "com.nordanex.downloader.intent.action.download_queue_empty";

    /**
     * Broadcast this intent when more downloads wait in the queue, to have the queue handler start them
     */
    public static final String ACTION_DOWNLOAD_QUEUE_NOT_EMPTY = "com.nordanex.downloader.intent.action.download_queue_not_empty";

    /**
     * Broadcast this intent when the current time is outside the allowed download hours
     */
    public static final String ACTION_DO_NOT_DOWNLOAD_HOURS = "com.nordanex.downloader.intent.action.not_download_hours";

    /**
     * Broadcast this intent when a download reaches the maximum retries
     */
    public static final String ACTION_DOWNLOAD_RETRIES_REACHED = "com.nordanex.downloader.intent.action.download_retries_reached";

    /**
     * Broadcast this intent with the wait time before a failed download is retried
     */
    public static final String ACTION_DOWNLOAD_WAIT_TIME = "com.nordanex.downloader.intent.action.download_wait_time";

    /**
     * Broadcast this intent when the download file size is changed when requested and after querying the server.
     */
    public static final String ACTION_DOWNLOAD_FILE_SIZE_CHANGED = "com.nordanex.downloader.intent.action.download_file_size_changed";


    /**
     * static instance to ensure the singleton characteristics of the download manager
     */
    private static volatile DownloadManager singleton;

    private String applicationName;

    private final DownloadDAO downloadDAO;

    private final DownloadStatisticsDAO downloadStatisticsDAO;

    private DownloadWindowHoursInterface downloadWindowHoursInterface;

    private DataUsageInterface dataUsageInterface;

    private ProgressUpdateInterface progressUpdateInterface;


    //This is the Message handler that starts the downloads from the download queue.
    private DownloadQueueHandler downloadQueueHandler;

    /**
     * This variable is set when the application is configured.
     */
    private ArrayList<DownloadWindowHours> downloadWindowHoursList;

    /**
     * Receives LowPriorityFileDownloadHours entries from setLowPriorityDownloadHours;
     * DownloadQueueHandler uses this list instead of the normal hours when the first candidate row
     * has LOW priority.
     */
    private ArrayList<DownloadWindowHours> lowPriorityFileDownloadHoursList;


    /**
     * This queue contains the all the downloader in the active download queue.
     */
    private final ConcurrentLinkedQueue<DownloaderTask> activeDownloaderQueue;

    /**
     * The interval of time in seconds to reach the exponential value before the new connection attempt
     */
    private final AtomicLong downloadRetryWaitInSecs;

    /**
     * Denotes the maximum number of times a single download file can be attempted
     */
    private final AtomicInteger downloadRetryLimit;

    /**
     * Indicates the number of download connections open
     */
    private final AtomicInteger parallelDownloadLimit;

    /**
     * These settings are atomics so a value set on one thread is visible to the threads that read
     * them, without locking.
     */
    private final AtomicLong connectTimeoutInMillis;

    private final AtomicLong readTimeOutInMillis;

    private final AtomicLong writeTimeOutInMillis;


    private static final int TIMEOUT_CONNECT_MILLIS = 10 * 1000; // 10 seconds
    private static final int TIMEOUT_READ_MILLIS = 10 * 60 * 1000; // 10 minutes
    private static final int TIMEOUT_WRITE_MILLIS = 10 * 60 * 1000; // 10 minutes


    /**
     * Private; use create(). DatabaseHelper is created first, so DatabaseHelper.instance() in
     * truncateAllTables has an instance. Defaults: 3 attempts per file, 1 download at a time, 5 s
     * retry base.
     */
    private DownloadManager(final Context context) {

        DatabaseHelper.create(context);
        // The handler is built on the calling thread. Handler's no-argument constructor binds to
        // that thread's Looper and throws if it has none, so the first create() must run on a
        // Looper thread such as the main thread.
        downloadQueueHandler = new DownloadQueueHandler(context);
        activeDownloaderQueue = new ConcurrentLinkedQueue<DownloaderTask>();

        //the default values
        downloadRetryLimit = new AtomicInteger(3);
        parallelDownloadLimit = new AtomicInteger(1);
        downloadRetryWaitInSecs = new AtomicLong(5L);

        downloadDAO = DownloadDAO.getInstance();

        downloadStatisticsDAO = DownloadStatisticsDAO.getInstance();

        downloadWindowHoursList = new ArrayList<>();

        lowPriorityFileDownloadHoursList = new ArrayList<>();

        connectTimeoutInMillis = new AtomicLong(TIMEOUT_CONNECT_MILLIS);
        readTimeOutInMillis = new AtomicLong(TIMEOUT_READ_MILLIS);
        writeTimeOutInMillis = new AtomicLong(TIMEOUT_WRITE_MILLIS);


        applicationName = "AndroidDownloader";

    }


    /**
     * Only the first call builds the instance; later calls return it and ignore their context. The
     * application context is kept so the singleton does not hold on to an Activity.
     */
    public static DownloadManager create(Context context) {

        if(singleton == null) {

            // The second null check inside the lock stops two threads that both saw null from each
            // building an instance.
            synchronized (DownloadManager.class) {

                if(singleton == null) {

                    singleton = new DownloadManager(context.getApplicationContext());
                }
            }
        }

        return singleton;
    }


    /**
     * This method helps to retrieve the instance of the DownloadManager in places where the context is not available.
     * You must call this method only after create() has been called at least once.
     *
     * @return The instance of the DownloadManager class.
     */
    public static DownloadManager instance() {

        if(singleton == null) {

            synchronized (DownloadManager.class) {

                if(singleton == null) {

                    // Thrown on every call until create() has run in this process, including calls
                    // from broadcast receivers and handler messages.
                    throw new IllegalStateException("You need to call create() at least once to create the singleton");
                }
            }

        }

        return singleton;

    }


    /**
     * While an interface is set, getDownloadWindowHours returns its list and the list stored by
     * setDownloadWindowHours is ignored.
     */
    public void setDownloadWindowHoursInterface(DownloadWindowHoursInterface downloadWindowHoursInterface) {

        this.downloadWindowHoursInterface = downloadWindowHoursInterface;
    }


    /**
     * This method will help to set the list of download hours when the app is configured for the first time
     * or the download hours are modified from the Server and the information is synced.
     *
     * @param downloadWindowHoursList
     */
    public void setDownloadWindowHours(ArrayList<DownloadWindowHours> downloadWindowHoursList) {

        // Replaces rather than appends: earlier entries are dropped first.
        clearDownloadWindowHours();

        this.downloadWindowHoursList.addAll(downloadWindowHoursList);
    }


    public void clearDownloadWindowHours() {

        downloadWindowHoursList.clear();
    }


    /**
     * This method will help to add a list of download hours for low priority files.
     *
     * @param lowPriorityDownloadHoursList
     */
    public void setLowPriorityDownloadHours(ArrayList<LowPriorityFileDownloadHours> lowPriorityDownloadHoursList) {

        // Appends to the existing entries. This list has no clear method, so repeated calls
        // accumulate entries.
        lowPriorityFileDownloadHoursList.addAll(lowPriorityDownloadHoursList);
    }

    /**
     * This method will help to add a download hours entry for low priority files.
     *
     * @param lowPriorityFileDownloadHours
     */
    public void setLowPriorityDownloadHours(LowPriorityFileDownloadHours lowPriorityFileDownloadHours) {

        lowPriorityFileDownloadHoursList.add(lowPriorityFileDownloadHours);
    }

    /**
     * This method provides the download window hours list to the downloader.
     */
    public ArrayList<DownloadWindowHours> getDownloadWindowHours() {

        if(downloadWindowHoursInterface != null) {

            return downloadWindowHoursInterface.getDownloadWindowHours();

        }

        // Returns the internal list itself, not a copy, so changes made by the caller change what
        // the downloader sees.
        return downloadWindowHoursList;
    }


    /**
     * This method replaces the download window hours with a single entry.
     */
    public void setDownloadWindowHours(DownloadWindowHours downloadWindowHours) {

        clearDownloadWindowHours();
        downloadWindowHoursList.add(downloadWindowHours);
    }


    /**
     * This method provides the low priority download hours list to the downloader.
     */
    public ArrayList<DownloadWindowHours> getLowPriorityDownloadWindowHours() {

        // Returns the live internal list, which is empty until setLowPriorityDownloadHours is
        // called.
        return lowPriorityFileDownloadHoursList;
    }


    /**
     * This method will help to insert the download request into the download queue.
     *
     * @param requests
     * @return
     */
    private boolean enqueueDownload(final Set<Download> requests)
    {
        // True only if the DAO reports every request as inserted; a partial batch returns false.
        return downloadDAO.enqueueBatchDownload(requests).size() == requests.size();
    }


    /**
     * This method will help to insert a download request into the download queue.
     *
     * @param request The request to enqueue.
     * @return <b>true</b> If the entry was inserted into the database, <b>false</b> if it was not.
     */

    private boolean enqueueDownload(final Download request)
    {
        return downloadDAO.enqueueDownload(request);
    }


    /**
     * This method will help to get the list of successful downloads.
     * @return A cursor with the list of successful downloads.
     */
    public Cursor getSuccessFulDownloads() {

        return downloadDAO.getSuccessFulDownloads();
    }


    /**
     * This method will retrieve the list of downloading downloads.
     * @return A cursor which represents the list of currently running downloads.
     */
    public Cursor getRunningDownloads() {

        return downloadDAO.getRunningDownloads();
    }


    /**
     * This method retrieves the total number of bytes downloaded so far.
     *
     * @return the total number of bytes downloaded so far.
     */
    public long getBytesSoFarDownloaded() {

        // Read from the downloads table. getBytesDownloadedSoFar below reads the statistics table
        // instead, so the two are separate totals.
        return downloadDAO.getTotalBytesSoFarDownloaded();
    }

    /**
     * This method helps to retrieve the downloaded queue size
     *
     * @return the number of downloads in the download queue
     */
    public int getDownloadQueueSize() {

        return downloadDAO.getQueueSize();
    }

    /**
     * This method helps to retrieve the number of pending downloads
     *
     * @return the number of pending downloads
     */
    public int getPendingDownloadCount() {

        return downloadDAO.getPendingDownloadCount();
    }

    /**
     * This method will help to run a query to the DownloadDB.
     * @param projection
     * @param selection
     * @param args
     * @return A cursor on the result of the query.
     */
    public Cursor query(String[] projection, String selection, String[] args)
    {
        if ((projection == null) || (projection.length <= 0))
        {
            // A null or empty projection selects all Download.FIELDS.
            projection = Download.FIELDS;
        }

        return downloadDAO.getDownloadCursor(projection, selection, args);
    }


    /**
     * This method retrieves the flag whether the download thread is running or not.
     *
     * @return The flag value of true if download in progress otherwise false.
     */
    public boolean checkForActiveDownloads() {

        // Reflects only tasks registered through addDownloader in this process, not the statuses
        // stored in the database.
        return !activeDownloaderQueue.isEmpty();

    }


    /**
     * This method will help the application to retrieve the download retry limit.
     *
     * @return The retry limit.
     */
    public int getDownloadRetryLimit() {

        return downloadRetryLimit.get();
    }


    /**
     * This method will help to set the maximum number of times the same file can be attempted
     * to download.
     * @param downloadRetryLimit The maximum attempt limit.
     */
    public void setDownloadRetryLimit(int downloadRetryLimit) {

        // Compared against Download.retries both before a download is started and when a failure
        // broadcast arrives.
        this.downloadRetryLimit.set(downloadRetryLimit);
    }



    /**
     * This method will help the application to retrieve the parallel download limit.
     *
     * @return The parallel download limit.
     */
    public int getParallelDownloadLimit() {

        return parallelDownloadLimit.get();
    }


    /**
     * This method will help to set the maximum number of connection that can be opened for downloading.
     * @param parallelDownloadLimit
     */
    public void setParallelDownloadLimit(int parallelDownloadLimit) {

        // Read by DownloadQueueHandler on each scan. Lowering it does not stop running downloads;
        // it only reduces how many new ones start.
        this.parallelDownloadLimit.set(parallelDownloadLimit);
    }


    /**
     * This method will help the application to retrieve the retry wait time in seconds.
     *
     * @return The retry wait in seconds.
     */
    public long getDownloadRetryWaitInSecs() {

        return downloadRetryWaitInSecs.get();
    }


    /**
     * This method will help to set the base wait time in seconds before a failed download is retried.
     * @param retryInSecs
     */
    public void setDownloadRetryWaitInSecs(long retryInSecs) {

        // Base of the backoff base^(retries+1) in DownloadManagerListener. With 5, retries 1 waits
        // 25 s and retries 2 waits 125 s; a base of 1 always waits 1 s.
        downloadRetryWaitInSecs.set(retryInSecs);
    }


    /**
     * This method deletes all the rows from the all the tables in the Database.
     */
    public boolean truncateAllTables() {

        // Goes through DatabaseHelper.instance(), which the constructor created.
        return DatabaseHelper.instance().truncateAllTable();
    }


    /**
     * <p>This method will delete all the rows of the download statistics.</p>
     *
     * @return the number of rows deleted
     */
    public int clearDownloadStatistics() {

        return downloadStatisticsDAO.clearDownloadStatistics();
    }



    /**
     * This method retrieves the bytes downloaded so far from the download statistics
     * @return the bytes downloaded so far
     */
    public long getBytesDownloadedSoFar() {

        return downloadStatisticsDAO.getDownloadedBytes();
    }


    /**
     * This method retrieves the bytes downloaded in the current month
     * @return the bytes downloaded in the current month
     */
    public long getCurrentMonthDownloadedBytes() {

        return downloadStatisticsDAO.getCurrentMonthDownloadedBytes();
    }


    public long getPendingDownloadContentSize() {

        return downloadDAO.getPendingDownloadContentSize();
    }


    public String getApplicationName() {
        return applicationName;
    }


    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }


    DownloadQueueHandler getDownloadQueueHandler() {
        return downloadQueueHandler;
    }


    void addDownloader(DownloaderTask downloaderTask) {
        // pause(), cancelAll() and checkForActiveDownloads() only see tasks added here; a task
        // never added is never paused or cancelled by them.
        activeDownloaderQueue.add(downloaderTask);
    }


    boolean removeDownloader(DownloaderTask downloaderTask) {
        return activeDownloaderQueue.remove(downloaderTask);
    }


    /*********************************************************** PUBLIC APIS ********************************************************/

    /**
     * This method will help to request the download of a set of requests. This API does not start the download.
     *
     * @param requests The list of requests to enqueue.
     */
    public void request(final Set<DownloadRequest> requests)
    {
        // The HashSet drops Download objects that compare equal, so duplicate requests are
        // enqueued once.
        final HashSet<Download> downloads = new HashSet<Download>();

        for(DownloadRequest request : requests) {

            downloads.add(new Download(request));
        }

        enqueueDownload(downloads);
    }


    /**
     * This method will help to request the download of a single request. This API does not start the download.
     *
     * @param request The request to enqueue.
     */
    public void request(final DownloadRequest request)
    {
        request(Sets.newHashSet(request));
    }


    /**
     * This method will help to request the download of a single request. This API will start the download.
     *
     * @param request The request to enqueue.
     */
    public void start(final DownloadRequest request)
    {
        // The row is written before the handler message is sent, so the queue scan can include it.
        // start() runs whether or not the insert succeeded.
        enqueueDownload(new Download(request));
        start();
    }


    /**
     * This method will start the download engine and download all the requests that are present in the download queue.
     */
    public void start()
    {
        Log.i(DownloadUtils.TAG, LOG_LABEL + " Starting the downloads");
        // handleMessage does not read the what value. Every message triggers the same queue scan
        // on the handler's Looper thread.
        final Message message = Message.obtain(downloadQueueHandler, DownloadQueueHandler.NO_DELAY);
        downloadQueueHandler.sendMessage(message);
    }


    /**
     * This method will help to pause all running downloads.
     */
    public void pause()
    {
        boolean paused = false;

        // Iterating a ConcurrentLinkedQueue tolerates tasks removing themselves meanwhile, without
        // ConcurrentModificationException.
        for (DownloaderTask task : activeDownloaderQueue) {

            // The non-short-circuit |= still calls pause() on every task after one succeeds. The
            // log says SUCCESS if any task paused and FAILED when none were active.
            paused |= task.pause();

        }

        Log.i(DownloadUtils.TAG, LOG_LABEL + " Paused all downloads [ " + (paused ? "SUCCESS" : "FAILED") + " ]");
    }


    /**
     * This method will help to resume all downloads.
     */
    public void resume()
    {
        Log.i(DownloadUtils.TAG, LOG_LABEL + " Resuming the downloads");
        // No task state is restored here; start() rescans the queue and starts new tasks for
        // eligible rows.
        start();
    }


    /**
     * This method will help to reset all downloads.
     */
    public boolean reset()
    {
        // Both steps always run because they are separate statements. The result is true only if
        // at least one task was cancelled and at least one row was deleted, so a reset with
        // nothing running reports false.
        boolean cancelled = cancelAll();
        boolean cleared = clearAll();
        boolean status = cancelled && cleared;
        Log.i(DownloadUtils.TAG, LOG_LABEL + " Reset all downloads [ " + (status ? "SUCCESS" : "FAILED") + " ]");
        return status;
    }


    /**
     * This method will help to cancel all running downloads.
     */
    public boolean cancelAll()
    {
        boolean cancelled = false;

        for (DownloaderTask task : activeDownloaderQueue) {

            // The non-short-circuit |= sends cancel() to every task even after one returns true.
            cancelled |= task.cancel();
        }

        Log.i(DownloadUtils.TAG, LOG_LABEL + " Cancelled all downloads [ " + (cancelled ? "SUCCESS" : "FAILED") + " ]");
        return cancelled;
    }


    /**
     * This method will help to clear all downloads.
     */
    public boolean clearAll()
    {
        // An already empty table yields false.
        boolean cleared = downloadDAO.deleteAll() > 0;
        Log.i(DownloadUtils.TAG, LOG_LABEL + " Cleared all downloads [ " + (cleared ? "SUCCESS" : "FAILED") + " ]");
        return cleared;
    }




    public long getConnectTimeoutInMillis() {

        return connectTimeoutInMillis.get();
    }


    public void setConnectTimeoutInMillis(long connectTimeoutInMillis) {

        this.connectTimeoutInMillis.set(connectTimeoutInMillis);
    }


    public long getReadTimeOutInMillis() {

        return readTimeOutInMillis.get();
    }


    public void setReadTimeOutInMillis(long readTimeOutInMillis) {

        this.readTimeOutInMillis.set(readTimeOutInMillis);
    }


    public long getWriteTimeOutInMillis() {
        return writeTimeOutInMillis.get();
    }


    public void setWriteTimeOutInMillis(long writeTimeOutInMillis) {

        this.writeTimeOutInMillis.set(writeTimeOutInMillis);
    }



    public DataUsageInterface getDataUsageInterface() {

        return dataUsageInterface;
    }


    public void setDataUsageInterface(DataUsageInterface dataUsageInterface) {

        this.dataUsageInterface = dataUsageInterface;
    }


    public ProgressUpdateInterface getProgressUpdateInterface() {

        return progressUpdateInterface;
    }


    public void setProgressUpdateInterface(ProgressUpdateInterface progressUpdateInterface) {

        this.progressUpdateInterface = progressUpdateInterface;
    }
}
