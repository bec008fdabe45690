/*
 * Starts queued downloads. Each message, whatever its code, triggers one scan that fills free
 * parallel slots from the database, taking failed rows before pending ones. Before starting
 * anything, the scan checks the allowed download hours and the data allowance, and broadcasts an
 * action when it stops for either. Each started row is saved as running with its attempt counted,
 * then handed to a DownloaderTask. Rows out of retries are deleted and a new scan is posted.
 * DownloadManagerListener posts the messages that continue this cycle after each task ends.
 */
package com.nordanex.downloader;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.nordanex.utilslib.CommonUtils;
import com.nordanex.utilslib.logging.LogUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

final class DownloadQueueHandler extends Handler {


    private static final String LOG_LABEL = "download.DownloadQueueHandler";

    private Context context;

    public static final int NO_DELAY = 0;

    public static final int TIMER_DELAY = 1;


    DownloadQueueHandler(Context context) {
        // Keeping the application context stops this long-lived handler from holding the component
        // that created it; every broadcast is sent through it.
        this.context = context.getApplicationContext();
    }

    public void handleMessage(Message message) {

        Calendar calendar = Calendar.getInstance(Locale.US);

        DownloadManager downloadManager = DownloadManager.instance();

        ArrayList<DownloadWindowHours> downloadHoursList = downloadManager.getDownloadWindowHours();

        DownloadDAO downloadDAO = DownloadDAO.getInstance();

        int runningDownloadCount = downloadDAO.getRunningDownloadCount();

        int parallelDownloadLimit = downloadManager.getParallelDownloadLimit();

        // Free slots: with the default limit 1 and no running rows, limit is 1. With one running
        // row, it is 0 and the scan only logs.
        int limit = parallelDownloadLimit - runningDownloadCount;

        Cursor cursor;

        if(limit > 0) {

            cursor = downloadDAO.getFailedDownloads(limit);

            if (CommonUtils.isCursorEmpty(cursor)) {

                if (cursor != null)
                    cursor.close();

                // Pending rows are read only when no failed row is waiting; the empty cursor is
                // closed before it is replaced.
                cursor = downloadDAO.getPendingDownloads(limit);
            }

            // If nothing can start but some rows are still running, the scan does not return here.
            // It goes on to the hours check and, if allowed, ends at the empty-queue broadcast
            // below.
            if (CommonUtils.isCursorEmpty(cursor) && runningDownloadCount == 0) {

                Log.e(DownloadUtils.TAG, LOG_LABEL +  " [[[ No valid download exists ]]]");

                broadcastAction(DownloadManager.ACTION_DOWNLOAD_QUEUE_EMPTY);

                if (cursor != null)
                    cursor.close();

                return;
            }

            /*
             * A low priority first download uses the low priority download hours.
             */
            if(!CommonUtils.isCursorEmpty(cursor)) {

                cursor.moveToFirst();

                Download download = new Download(cursor);

                // Only the first row's priority picks the hours list, and that list then decides
                // for every row in this batch.
                if(download.priority == DownloadPriority.LOW.value()) {

                    downloadHoursList = downloadManager.getLowPriorityDownloadWindowHours();
                }
            }

            // A true result means the current time is in do-not-download hours, so no row in the
            // batch starts.
            if (DownloadUtils.checkDownloadHours(calendar, downloadHoursList)) {

                Log.i(DownloadUtils.TAG, LOG_LABEL + " :: DownloadQueueHandler not starting, [[ DoNotDownload hours ]]");

                broadcastAction(DownloadManager.ACTION_DO_NOT_DOWNLOAD_HOURS);

                //close the cursor and return
                if (cursor != null)
                    cursor.close();

                return;
            }

            Log.i(DownloadUtils.TAG, LOG_LABEL + " :: DownloadQueueHandler starting, [[ Valid Download hours ]]");

            if (!CommonUtils.isCursorEmpty(cursor)) {

                cursor.moveToFirst();

                do {

                    Download download = new Download(cursor);

                    if (!DownloadUtils.dataAvailable()) {

                        broadcastAction(DownloadManager.ACTION_DOWNLOAD_THRESHOLD_REACHED);

                        // Breaking here leaves the remaining rows of the batch in the database for
                        // a later scan.
                        break;
                    }

                    if (download.retries < downloadManager.getDownloadRetryLimit()) {

                        Log.i(DownloadUtils.TAG, LOG_LABEL + " :: [[ Downloading the file ]]  : " + download.filename);

                        // The attempt is counted and saved before the task starts, so an attempt
                        // that throws still uses up a retry. It is saved as running, so a scan that
                        // comes before the task's own update does not start the row again.
                        download.retries += 1;

                        download.downloadStatus = DownloadManager.STATUS_RUNNING;

                        downloadDAO.updateDownload(download);

                        try {

                            DownloaderTask task = new DownloaderTask(context, download);

                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        } catch (Exception exception) {

                            // If creating or executing the task throws, the row stays saved as
                            // running with the attempt counted.
                            LogUtils.logException(exception, LOG_LABEL);
                        }


                    } else {

                        String errorDescription = " {{ Reached maximum retry attempts.Download Sever Path received for [" + download.filename +
                                "] is :: [" + download.serverPath +
                                "] Retries :: [" + download.retries + "] }}";

                        Log.e(DownloadUtils.TAG, LOG_LABEL + errorDescription);

                        downloadDAO.deleteDownloadByDownloadId(download.downloadId);

                        Intent intent = new Intent(DownloadManager.ACTION_DOWNLOAD_RETRIES_REACHED);

                        intent.putExtra("message", errorDescription);

                        context.sendBroadcast(intent);

                        // The deleted row frees its slot, so another scan is posted; each
                        // exhausted row in the batch posts one.
                        Message msg = Message.obtain(this, NO_DELAY);

                        sendMessage(msg);
                    }

                } while (cursor.moveToNext());

            } else {

                Log.i(DownloadUtils.TAG, LOG_LABEL + " No files in download cursor");

                broadcastAction(DownloadManager.ACTION_DOWNLOAD_QUEUE_EMPTY);
            }

            if (cursor != null) {

                cursor.close();
            }
        } else {

            Log.i(DownloadUtils.TAG, LOG_LABEL + " Reached Parallel Download Limit :: " + parallelDownloadLimit
            + " running download count :: " + runningDownloadCount );
        }

    }

    /**
     * Sends the bare action with no extras.
     */
    private void broadcastAction(String action) {

        Intent intent = new Intent(action);

        context.sendBroadcast(intent);
    }
}
