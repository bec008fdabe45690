package com.nordanex.downloader;

import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nordanex.utilslib.logging.LogUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Process-wide entry point of the download library. It holds the retry, parallel, window-hour and
 * threshold settings, passes queue and statistics storage to the DAOs, and tracks the AsyncTasks
 * it started. Build it once with create(), then reach it through instance().
 */
public class YNTDownloadManager {

    /**
     * Download state
     */
    public final static int STATUS_PENDING = 1 << 0;

    /**
     * Each status is its own bit (PENDING 1, RUNNING 2, PAUSED 4, SUCCESSFUL 8, FAILED 16,
     * CANCELLED 32), so statuses can be combined in a mask and tested with &. reset() writes 1,
     * the PENDING value.
     */
    public final static int STATUS_RUNNING = 1 << 1;

    public final static int STATUS_PAUSED = 1 << 2;

    public final static int STATUS_SUCCESSFUL = 1 << 3;

    public final static int STATUS_FAILED = 1 << 4;

    public final static int STATUS_CANCELLED = 1 << 5;

    /**
     * This label is used for logging purpose
     */
    private final static String LOG_LABEL = "download.YNTDownloadManager";
    /**
     * Error codes
     */
    public final static int ERROR_UNKNOWN = 1000;
    public final static int ERROR_FILE_ERROR = 1001;
    /**
     * The codes are not contiguous: 1003 has no constant in this class.
     */
    public final static int ERROR_UNHANDLED_HTTP_CODE = 1002;
    public final static int ERROR_HTTP_DATA_ERROR = 1004;
    public final static int ERROR_SOURCE_SIZE_MISMATCH = 1005;

    /**
     * Intent Action Broadcasted when any of the download completes
     */
    public final static String ACTION_DOWNLOAD_COMPLETE = "com.nordanex.downloadLib.intent.action.download_complete";

    /**
     * Intent Action Broadcasted when any of the download ends up in failure state
     */
    public final static String ACTION_DOWNLOAD_FAILED = "com.nordanex.downloadLib.intent.action.download_failed";

    /**
     * Intent Action Broadcasted when any of the download begins
     */
    public final static String ACTION_DOWNLOAD_STARTED = "com.nordanex.downloadLib.intent.action.download_started";

    /**
     * Intent Action Broadcasted when the download quota or threshold is reached
     */
    public final static String ACTION_DOWNLOAD_THRESHOLD_REACHED = "com.nordanex.downloadLib.intent.action.download_threshold_reached";

    /**
     * Intent Action Broadcasted when any of the download is cancelled due to any reason
     */
    public final static String ACTION_DOWNLOAD_CANCELLED = "com.nordanex.downloadLib.intent.action.download_cancelled";

    /**
     * Intent Action Broadcasted when the download is queue is not empty ie. more files are present to be downloaded and now process of downloading
     * the pending downloads should be started again
     */
    public final static String ACTION_DOWNLOAD_QUEUE_NOT_EMPTY = "com.nordanex.downloadLib.intent.action.download_queue_not_empty";

    /**
     * Intent Action Broadcasted when the download queue is empty ie. all the queued downloads are completed in order to update that no "more downloads pending"
     * scenario only
     */
    public final static String ACTION_DOWNLOAD_QUEUE_EMPTY = "com.nordanex.downloadLib.intent.action.download_queue_empty";

    /**
     * Intent Action Broadcasted when no download is to be attempted i.e. do not download hours
     */
    public final static String ACTION_DO_NOT_DOWNLOAD_HOURS = "com.nordanex.downloadLib.intent.action.not_download_hours";

    /**
     * Intent Action Broadcasted to give intermediate progress update of the running download
     */
    public final static String ACTION_INTERMEDIATE_STATUS_UPDATE = "com.nordanex.downloadLib.intent.action.intermediate_download_status_update";

    /**
     * Intent Action Broadcasted to indicate that there is no active download and retries has reached its max, so further downloads wait
     */
    public final static String ACTION_DOWNLOAD_RETRIES_REACHED = "com.nordanex.downloadLib.intent.action.download_retries_reached";

    /**
     * Intent Action Broadcasted to indicate that download count is more than the limit that can run parallely, so wait for the active download to complete
     */
    public final static String ACTION_DOWNLOAD_WAIT_TIME = "com.nordanex.downloadLib.intent.action.download_wait_time";

    /**
     * Intent Action Broadcasted to indicate that the download is not of expected size, hence marked failed
     */
    public final static String ACTION_DOWNLOAD_SIZE_MISMATCHED = "com.nordanex.downloadLib.intent.action.download_size_mismatched";

    /**
     * Intent Action Broadcasted to update the running and failed status which is usually as per Intermediate progress
     */
    public final static String ACTION_DOWNLOADING_FILE = "com.nordanex.downloadLib.intent.action.downloading_files";

    /**
     * The Key that holds the downloadID of the download
     */
    public final static String INTENT_STRING_EXTRA_DOWNLOAD_ID = "DOWNLOAD_ID";

    /**
     * The Key that holds the foreignID of the download
     */
    public final static String INTENT_STRING_EXTRA_FOREIGN_ID = "FOREIGN_ID";

    /**
     * The Key that holds the progress of the download
     */
    public final static String INTENT_INT_EXTRA_DOWNLOAD_PROGRESS = "DOWNLOAD_PROGRESS";

    /**
     * The Key that holds the retries count of the download
     */
    public final static String INTENT_INT_EXTRA_DOWNLOAD_RETRIES = "DOWNLOAD_RETRIES";

    /**
     * The Key that holds the file size of the actual file being downloaded from the source in bytes
     */
    public final static String INTENT_LONG_ACTUAL_FILE_SIZE = "ACTUAL_FILE_SIZE";

    /**
     * The Key that holds the file size of the download after it is downloaded to the destination in bytes
     */
    public final static String INTENT_LONG_FILE_SIZE_AFTER_DOWNLOAD = "DOWNLOADED_SIZE";


    /**
     * Always the application context (see the constructor), so the static singleton does not keep
     * an Activity alive.
     */
    private final Context context;
    private final DownloadHandlerRegister downloadHandlerRegister;
    /**
     * This is the DAO layer which has access to the Database to manipulate the queue of Downloads
     */
    private final DownloadDAO downloadDAO;

    /**
     * This is the DAO layer which has access to the Database to manipulate the download statistics
     */
    private final DownloadStatisticsDAO downloadStatisticsDAO;

    /**
     * Tasks started by startDownload and not yet removed. checkForActiveDownloads() reports true
     * whenever this is non-empty, including after a task ends but before removeDownload is called
     * for it.
     */
    private final ArrayList<DownloaderTask> runningDownloadTasks;
    private String userAgentString = "Android_Application";
    /**
     * A <tt>Limit</tt> that represents the number of downloads to be allowed in parallel. If this limit has reached then, no further downloads can take place.
     */
    int parallelDownloadLimit;
    /**
     * This controls the restriction on the downloads from N/W that is measured for every month start.
     * It is by default set to -1 which is to be set by the client apps providing their own monthly download thresholds. This restricts the current month
     * from any further downloads.
     */
    private long monthlyDownloadThresholdBytes = -1;
    /**
     * This controls the no of retries of a particular download
     */
    int downloadRetryLimit;
    /**
     * This controls the wait time before retries for an active download to happen
     */
    long downloadRetryWait;
    /**
     * A number that determines when to broadcast the intermediate status update to all the interested listeners
     */
    private int intermediateDownloadStatusPercent = -1;
    /**
     * Singleton instance
     */
    private static volatile YNTDownloadManager singleton;
    private ArrayList<DownloadWindowHours> downloadWindowHoursList;
    private DownloadWindowHoursInterface downloadWindowHoursInterface;
    /**
     * Holds LowPriorityFileDownloadHours objects under the DownloadWindowHours type; the setters
     * below compile only because the former is a subtype of the latter.
     */
    private ArrayList<DownloadWindowHours> lowPriorityFileDownloadHoursList;
    /**
     * Read and written only through the synchronized accessors, which lock this manager.
     */
    private long bandWidthUsedInBytes = 0;

    /**
     * This constructor creates an instance and sets the context object
     *
     * @param context the application context to create the instance
     */
    private YNTDownloadManager(Context context) {
        // Keeps only the application context. Retry limit, retry wait and parallel limit start
        // from library resources, and the setters can overwrite them.
        this.context = context.getApplicationContext();
        runningDownloadTasks = new ArrayList<>();
        downloadRetryLimit = context.getResources().getInteger(R.integer.lib_download_retry_limit);
        downloadRetryWait = context.getResources().getInteger(R.integer.lib_download_retry_wait);
        parallelDownloadLimit = context.getResources().getInteger(R.integer.lib_download_limit);
        downloadDAO = DownloadDAO.getInstance(context);
        downloadStatisticsDAO = DownloadStatisticsDAO.getInstance(context);
        downloadHandlerRegister = DownloadHandlerRegister.getInstance();
        downloadWindowHoursList = new ArrayList<>();
        lowPriorityFileDownloadHoursList = new ArrayList<>();
        // Runs once per singleton, since the constructor is called only from create() while the
        // singleton is null, so the receivers are registered once.
        registerDownloadListeners(context);
    }

    /**
     * This method is used to register the Communication components of the DownloadLibrary to perform tasks after
     * the download is queued
     *
     * @param context the context used to register the receivers
     */
    private void registerDownloadListeners(Context context) {
        /*Register the Receiver for the DownloadWorkflowListener*/
        IntentFilter workflowListenerIntentFilter = new IntentFilter();
        workflowListenerIntentFilter.addAction(ACTION_DOWNLOAD_QUEUE_EMPTY);
        workflowListenerIntentFilter.addAction(ACTION_DOWNLOAD_QUEUE_NOT_EMPTY);
        workflowListenerIntentFilter.addAction(ACTION_DOWNLOAD_FAILED);

        // These receivers hear only broadcasts sent through LocalBroadcastManager; a system-wide
        // Context.sendBroadcast does not reach them.
        LocalBroadcastManager.getInstance(context).registerReceiver(new DownloadWorkflowListener(), workflowListenerIntentFilter);

        /*Register the Receiver for the DownloadManagerListener*/
        IntentFilter manageListenerIntentFilter = new IntentFilter();
        manageListenerIntentFilter.addAction(ACTION_DOWNLOAD_COMPLETE);
        // ACTION_DOWNLOAD_FAILED is in both filters, so one failure broadcast reaches both
        // receivers.
        manageListenerIntentFilter.addAction(ACTION_DOWNLOAD_FAILED);
        manageListenerIntentFilter.addAction(ACTION_DOWNLOAD_SIZE_MISMATCHED);

        LocalBroadcastManager.getInstance(context).registerReceiver(new DownloadManagerListener(), manageListenerIntentFilter);
    }

    /**
     * To create the singleton instance of the download manager.
     *
     * @param context The application context in which the manager is to be created.
     * @return The YNTDownloadManager singleton object
     */
    public static YNTDownloadManager create(Context context) {

        if (singleton == null) {
            synchronized (YNTDownloadManager.class) {
                // Checked again inside the lock so that a thread that waited for the lock does not
                // build a second manager after another thread already did.
                if (singleton == null) {
                    singleton = new YNTDownloadManager(context.getApplicationContext());
                }
            }
        }

        return singleton;
    }

    /**
     * To retrieve the singleton instance so that it can be utilized further
     *
     * @return the YNTDownloadManager singleton object
     */
    public static YNTDownloadManager instance() {
        if (singleton == null) {
            synchronized (YNTDownloadManager.class) {
                if (singleton == null) {
                    // Never creates the manager, because creating it needs a Context; create()
                    // must have run first.
                    throw new IllegalStateException("You need to call create() at least once to create the singleton");
                }
            }
        }

        return singleton;
    }

    Context getContext() {
        return context;
    }

    /**
     * To set the download window hours interface which shall be used while the fetching and starting downloads
     *
     * @param downloadWindowHoursInterface the provider of the download window hours
     */
    public void setDownloadWindowHoursInterface(DownloadWindowHoursInterface downloadWindowHoursInterface) {
        this.downloadWindowHoursInterface = downloadWindowHoursInterface;
    }

    /**
     * To set the download window hours to the internal list which shall be used while fetching and starting downloads
     *
     * @param downloadWindowHoursList the download window hours to set
     */
    public void setDownloadWindowHours(ArrayList<DownloadWindowHours> downloadWindowHoursList) {
        // Replaces rather than appends. The caller's elements are copied into the internal list,
        // so later changes to the caller's list itself are not seen.
        clearDownloadWindowHours();
        this.downloadWindowHoursList.addAll(downloadWindowHoursList);
    }

    /**
     * To clear all the internally set download windows that are present in them
     */
    public void clearDownloadWindowHours() {
        this.downloadWindowHoursList.clear();
    }

    /**
     * To set the low priority file download window hours which shall be used while fetching and starting downloads
     *
     * @param lowPriorityDownloadHours the low priority download hours to add
     */
    public void setLowPriorityDownloadHours(ArrayList<LowPriorityFileDownloadHours> lowPriorityDownloadHours) {
        // Appends: earlier low priority windows stay, and nothing in this class clears this list.
        this.lowPriorityFileDownloadHoursList.addAll(lowPriorityDownloadHours);
    }

    /**
     * To set the low priority file download window hours which shall be used while fetching and starting downloads
     *
     * @param lowPriorityDownloadHours the low priority download hours to add
     */
    public void setLowPriorityDownloadHours(LowPriorityFileDownloadHours lowPriorityDownloadHours) {
        this.lowPriorityFileDownloadHoursList.add(lowPriorityDownloadHours);
    }

    /**
     * To retrieve the download window hours which shall be used while fetching and starting downloads
     *
     * @return the hours from the download window hours interface if set, otherwise the internal list
     */
    public ArrayList<DownloadWindowHours> getDownloadWindowHours() {

        // A provider, once set, wins over the internal list. The internal list is returned itself,
        // not a copy, so changes the caller makes alter the manager's windows.
        if (downloadWindowHoursInterface != null) {
            return downloadWindowHoursInterface.getDownloadWindowHours();
        }
        return downloadWindowHoursList;
    }

    public void setDownloadWindowHours(DownloadWindowHours downloadWindowHours) {
        // Like the list setter, this drops all earlier windows before adding the single one.
        clearDownloadWindowHours();
        this.downloadWindowHoursList.add(downloadWindowHours);
    }

    /**
     * To retrieve the low priority file download hours which shall be used while fetching and starting downloads
     *
     * @return the list of low priority file download hours
     */
    public ArrayList<DownloadWindowHours> getLowPriorityDownloadWindowHours() {
        // Returns the live internal list, not a copy.
        return lowPriorityFileDownloadHoursList;
    }

    /**
     * To insert the batch downloads to the download queue respecting priority
     *
     * @param downloads the array list of <tt>Download</tt> downloads to be enqueued in asynchronous fashion.
     * @return true if completed successfully else false.
     */
    public boolean enqueueBatchDownload(ArrayList<Download> downloads) {
        return downloadDAO.enqueueBatchDownload(downloads);
    }

    /**
     * To update the properties of a download
     *
     * @param download the <tt>Download</tt> download properties to be updated.
     * @return true if updated successfully else false.
     */
    public boolean updateDownload(Download download) {
        return downloadDAO.updateDownload(download);
    }

    /**
     * This method initializes the <code>DownloadQueueHandler</code> and starts the DownloadManager
     */
    public void initializeDownloadQueueHandler() {
        Log.i(Util.TAG, LOG_LABEL + " Initializing DownloadQueueHandler for the first time");
        // Called only for its side effect; the returned handler is not kept.
        DownloadQueueHandler.getInstance();
    }

    /**
     * To retrieve the queued downloads
     *
     * @return Cursor object pointing to the result set
     */
    public Cursor getQueuedDownloads() {
        // The caller owns the returned cursor and must close it, as reset() does.
        return downloadDAO.getQueuedDownloads();
    }

    /**
     * To retrieve the downloads which are yet to be acknowledged by the client
     *
     * @return Cursor object pointing to the result set
     */
    public Cursor getUnAcknowledgedDownloads() {
        return downloadDAO.getActiveDownloads();
    }

    /**
     * To retrieve  the currently running download
     *
     * @return Download which is currently running else null
     */
    public Download getRunningDownload() {
        return downloadDAO.getRunningDownload();
    }

    /**
     * To retrieve the bytes downloaded so far until wiping out the Download table
     *
     * @return Cursor object pointing to the result set
     */
    public Cursor getBytesSoFarDownloaded() {
        return downloadDAO.getTotalBytesSoFarDownloaded();
    }

    /**
     * To clear all the download related activity in the queue and storage
     */
    public int clearDownloads() {
        return downloadDAO.clearDownloads();
    }

    /**
     * It is used to slot in a download handler in the registry
     *
     * @param tag             the tag used to index the download handler
     * @param downloadHandler the download handler
     * @return true if it could register the handler
     */
    public boolean registerDownloadHandler(String tag, AbstractDownloadHandler downloadHandler) {
        return downloadHandlerRegister.registerHandler(tag, downloadHandler);
    }

    /**
     * To get the current queue size
     *
     * @return int count
     */
    public int getQueueSize() {
        return downloadDAO.getQueueSize();
    }

    /**
     * To get the cursor for all the contents that are downloaded and their total filesize.
     *
     * @return Cursor object pointing to the result set
     */
    public Cursor getTotalDownloadContentSize() {
        return downloadDAO.getAllDownloadContentSizeCursor();
    }

    /**
     * @return the number of pending downloads
     */
    public int getPendingDownloadCount() {
        return downloadDAO.getPendingDownloadCount();
    }

    /**
     * To get the last download using the foreign id.
     *
     * @param foreignId : the foreign id for a particular content
     * @return : Download instance
     */
    public Download getDownloadByForeignId(String foreignId) {
        return downloadDAO.getDownloadByForeignId(foreignId);
    }

    /**
     * This method retrieves the specified path from the URL in asynchronous fashion in a separate thread
     *
     * @param request The Request object
     */
    public void startDownload(Request request) {
        DownloaderTask downloaderTask = new DownloaderTask();
        downloaderTask.setDownloadPath(request.destinationUri.getPath());
        downloaderTask.setDownloadId(request.downloadId);
        // The task is listed before it starts, so it is already tracked and cancellable once it
        // runs. If executeOnExecutor throws, for example when the pool rejects the task, the entry
        // is taken out again.
        this.runningDownloadTasks.add(downloaderTask);
        try {
            downloaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request.downloadURL);
        } catch (Exception e) {
            LogUtils.logException(e, LOG_LABEL);
            this.runningDownloadTasks.remove(downloaderTask);
        }
    }

    public void cancelRunningDownloads() {
        try {
            for (Iterator<DownloaderTask> iterator = this.runningDownloadTasks.iterator(); iterator.hasNext(); ) {
                try {
                    DownloaderTask downloadTask = iterator.next();
                    if (downloadTask != null) {
                        // cancel(true) asks AsyncTask to interrupt the worker thread. The entry is
                        // dropped from the list whether or not cancel succeeded, and null entries
                        // stay in the list.
                        boolean status = downloadTask.cancel(true);
                        Log.i(Util.TAG, LOG_LABEL + " Cancel Download :: " + status);
                        iterator.remove();
                    }
                } catch (NullPointerException e) {
                    LogUtils.logException(e, LOG_LABEL);
                }
            }
        } catch (Exception e) {
            LogUtils.logException(e, LOG_LABEL);
        }
    }

    /**
     * This method removes the downloads task from the list of downloads once it has been finished either due to success or failure
     *
     * @param downloaderTask The reference to the <code>DownloaderTask</code> instance that needs to be removed from the list
     */

    public void removeDownload(DownloaderTask downloaderTask) {
        if (downloaderTask != null) {
            // Removes only the first equal entry; a task not in the list leaves it unchanged.
            this.runningDownloadTasks.remove(downloaderTask);
        }
    }

    /**
     * This method checks whether there are any active downloads that are currently running.
     *
     * @return true if there are active downloads otherwise false
     */
    public boolean checkForActiveDownloads() {
        boolean status = false;
        if (!this.runningDownloadTasks.isEmpty()) {
            status = true;
        }
        return status;
    }

    /**
     * This method is to retrieve the current download retry limit
     *
     * @return an int depicting the download retry limit
     */
    public int getDownloadRetryLimit() {
        return downloadRetryLimit;
    }

    /**
     * This method is to set the retries limit for a particular download
     *
     * @param retryLimit the limit that can be provided for any download
     */
    public void setDownloadRetryLimit(int retryLimit) {
        this.downloadRetryLimit = retryLimit;
    }

    /**
     * This method is to retrieve the current parallel download limit
     *
     * @return an int depicting the parallel download limit
     */
    public int getParallelDownloadLimit() {
        return parallelDownloadLimit;
    }

    /**
     * This method is to set the parallel download limit
     *
     * @param limit the limit that can be applied to the downloads to be invoked in parallel
     */
    public void setParallelDownloadLimit(int limit) {
        // Stored as given with no bound check; tasks already running are not affected.
        this.parallelDownloadLimit = limit;
    }

    /**
     * This method is to get the download retry wait time value
     *
     * @return a long depicting the wait time to be used for retries
     */
    public long getDownloadRetryWait() {
        return downloadRetryWait;
    }

    /**
     * This method is to set the download retry wait time value
     *
     * @param retryWait the wait time value for the retries
     */
    public void setDownloadRetryWait(long retryWait) {
        this.downloadRetryWait = retryWait;
    }

    /**
     * This cancels the running download tasks and resets the status of the queued downloads
     */
    public void reset() {
        Log.i(Util.TAG, LOG_LABEL + " Resetting the Download Queue State");
        // instance() returns this same object here, since the private constructor is reached only
        // through create().
        YNTDownloadManager downloadManager = YNTDownloadManager.instance();
        Cursor cursor = downloadManager.getQueuedDownloads();
        // The queued rows are read before the running tasks are cancelled.
        this.cancelRunningDownloads();
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Download download = new Download(cursor);
                    if (download.downloadId != null) {
                        // Sets every queued row that has an id back to 1, the STATUS_PENDING
                        // value, so it is fetched again. Rows with a null downloadId are skipped.
                        download.downloadStatus = 1;
                        downloadManager.updateDownload(download);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // An exception stops the walk partway and leaves later rows with their old status; the
            // cursor is still closed below.
            LogUtils.logException(e, LOG_LABEL);
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                LogUtils.logException(e, LOG_LABEL);
            }
        }
    }

    /**
     * To truncate all the database tables
     *
     * @return the result of the truncation
     */
    public boolean truncateAllTables() {
        return DatabaseHelper.getInstance(context).truncateAllTable();
    }

    /**
     * @return the user agent string used for the downloads
     */
    protected String getUserAgentString() {
        return userAgentString;
    }

    /**
     * @param userAgentString the user agent string used for the downloads
     */
    public void setUserAgentString(String userAgentString) {
        this.userAgentString = userAgentString;
    }

    /**
     * To clear statistics table
     *
     * @return the result of the clearing
     */
    public int clearDownloadStatistics() {
        return downloadStatisticsDAO.clearDownloadStatistics();
    }

    /**
     * To get the total number of bytes downloaded since the first download.
     *
     * @return the bytes downloaded count
     */
    public long getBytesDownloaded() {
        return downloadStatisticsDAO.getBytesDownloaded();
    }

    /**
     * To get the bytes downloaded for current month
     *
     * @return the bytes downloaded count for the month
     */
    public long getPresentMonthBytesDownloaded() {
        return downloadStatisticsDAO.getPresentMonthBytesDownloaded();
    }

    /**
     * To get the monthly download threshold
     *
     * @return the monthly download cap set by the application
     */
    public long getMonthlyDownloadThresholdBytes() {
        // Stays -1 until the application sets a threshold.
        return monthlyDownloadThresholdBytes;
    }

    /**
     * To set the monthly download threshold
     */
    public void setMonthlyDownloadThresholdBytes(long monthlyDownloadThresholdBytes) {
        this.monthlyDownloadThresholdBytes = monthlyDownloadThresholdBytes;
    }

    /**
     * To get the intermediate download status percent
     *
     * @return the intermediate download status percent
     */
    public int getIntermediateDownloadStatusPercent() {
        // Stays -1 until the application sets a value.
        return intermediateDownloadStatusPercent;
    }

    /**
     * To set the intermediate download status percent
     *
     * @param intermediateDownloadStatusPercent the intermediate download status percent
     */
    public void setIntermediateDownloadStatusPercent(int intermediateDownloadStatusPercent) {
        this.intermediateDownloadStatusPercent = intermediateDownloadStatusPercent;
    }

    /**
     * To get the incremental band width usage since the last previous downloads reset.
     *
     * @return the bandwidth used in bytes.
     */
    public synchronized long getBandWithUsedInBytes() {
        // synchronized makes reads and writes of this long atomic and visible across threads. A
        // get followed by a set is still two separate locked steps, so adding to the value from
        // two threads needs one lock held around both.
        return bandWidthUsedInBytes;
    }

    /**
     * This method is to set the incremental bandwidth usage
     */
    public synchronized void setBandWithUsedInBytes(long bandWidthUsedInBytes) {
        this.bandWidthUsedInBytes = bandWidthUsedInBytes;
    }

    /**
     * To retrieve the download by downloadId
     *
     * @param downloadId : the unique download id assigned to a particular download
     * @return the download instance for the specified download id
     */
    public synchronized Download getDownloadById(String downloadId) {
        return downloadDAO.getDownloadById(downloadId);
    }

    /**
     * Enum representing the priorities of the downloads
     */
    public enum DownloadPriority {
        /**
         * A larger value means a higher priority: HIGH 3, MEDIUM 2, LOW 1. Use getValue(), not
         * ordinal(), which gives 0 for HIGH.
         */
        HIGH(3), MEDIUM(2), LOW(1);

        private final int value;

        DownloadPriority(int value) {
            this.value = value;
        }


        public int getValue() {
            return value;
        }
    }

    /**
     * Only the URL is required; title, destination and id start empty rather than null.
     * startDownload reads these private fields directly, which Java allows from the enclosing
     * class.
     */
    public static class Request {
        private URL downloadURL;
        private String title;
        private Uri destinationUri;
        private String downloadId;

        public Request(URL downloadURL) {
            this.downloadURL = downloadURL;
            this.title = "";
            this.destinationUri = Uri.EMPTY;
            this.downloadId = "";
        }

        /**
         * @return the title
         */
        public String getTitle() {
            return title;
        }

        /**
         * @param title the title to set
         */
        public void setTitle(String title) {
            this.title = title;
        }

        /**
         * @return the destinationUri
         */
        public Uri getDestinationUri() {
            return destinationUri;
        }

        /**
         * @param destinationUri the destinationUri to set
         */
        public void setDestinationUri(Uri destinationUri) {
            this.destinationUri = destinationUri;
        }

        /**
         * @return the downloadId
         */
        public String getDownloadId() {
            return downloadId;
        }

        /**
         * This method is to set the download id for the download
         *
         * @param downloadId the downloadId to set
         */
        public void setDownloadId(String downloadId) {
            this.downloadId = downloadId;
        }
    }
}
