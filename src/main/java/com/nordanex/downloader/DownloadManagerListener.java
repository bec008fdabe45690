/*
 * Reacts to the downloader's completion and failure broadcasts by asking the queue handler to scan
 * again. A completed download triggers an immediate scan. A failed one triggers a scan after an
 * exponential back-off while retries remain. The download row is read only to confirm it exists
 * and to get its retry count. DownloadManager.instance() is called outside the try, so create()
 * must already have run.
 */
package com.nordanex.downloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.nordanex.utilslib.logging.LogUtils;

/**
 * This Class in responsible to listen for only two types of intents
 * ACTION_DOWNLOAD_COMPLETE & ACTION_DOWNLOAD_FAILED from the download library
 */
public final class DownloadManagerListener extends BroadcastReceiver {


    private static final String LOG_LABEL = "download.DownloadManagerListener";

    public DownloadManagerListener() {

        super();
    }



    /**
     * Being synchronized keeps deliveries to this receiver instance from overlapping. Any
     * exception inside the try, including one from a null action, is logged and not rethrown.
     */
    @Override
    public synchronized void onReceive(Context context, Intent intent) {

        final DownloadManager downloadManager = DownloadManager.instance();
        final Handler downloadQueueHandler = downloadManager.getDownloadQueueHandler();
        final DownloadDAO downloadDAO = DownloadDAO.getInstance();
        final String action = intent.getAction();
        final String downloadId = intent.getStringExtra(DownloadContract.DOWNLOAD_ID);

        Log.i(DownloadUtils.TAG, LOG_LABEL +  ":: " + " Received a Download status intent from the Download manager with downloadId [ " + downloadId + " ]");

        /**
         * This shouldn't really happen, but still need to handle the exception scenario.
         */
        try{

            Download download = null;

            // An empty or missing id leaves download null, so the intent is only logged and
            // nothing is scheduled.
            if(!TextUtils.isEmpty(downloadId)) {

                download = downloadDAO.getDownloadById(downloadId);
            }

            if(download != null) {

                Log.i(DownloadUtils.TAG, LOG_LABEL + ":: " + "   >>> Download Type                 : " + download.type);
                Log.i(DownloadUtils.TAG, LOG_LABEL + ":: " + "   >>> [[[ Valid Download Found ]]] ");

                if(action.equalsIgnoreCase(DownloadManager.ACTION_DOWNLOAD_COMPLETE)){

                    Log.i(DownloadUtils.TAG, LOG_LABEL + " Download Complete");

                    Message message = Message.obtain(downloadQueueHandler, DownloadQueueHandler.NO_DELAY);

                    downloadQueueHandler.sendMessage(message);

                } else if(action.equalsIgnoreCase(DownloadManager.ACTION_DOWNLOAD_FAILED)) {

                    Message message = Message.obtain(downloadQueueHandler, DownloadQueueHandler.TIMER_DELAY);

                    long waitTimeSecs = downloadManager.getDownloadRetryWaitInSecs();

                    // The queue handler counts each attempt before starting it, so the first
                    // failure arrives here with retries 1.
                    if(download.retries < downloadManager.getDownloadRetryLimit() ) {

                        // The delay is base^(retries+1) seconds. With the default base 5 and
                        // retries 1, that is 5^2 = 25 s, sent as 25000 ms; retries 2 gives 125 s.
                        waitTimeSecs = (long) Math.pow(waitTimeSecs, download.retries + 1);

                        downloadQueueHandler.sendMessageDelayed(message, waitTimeSecs * 1000);

                        Log.i(DownloadUtils.TAG, LOG_LABEL + " Download Failed");

                        Intent waitTimeIntent = new Intent();

                        waitTimeIntent.setAction(DownloadManager.ACTION_DOWNLOAD_WAIT_TIME);

                        waitTimeIntent.putExtra("wait_time", waitTimeSecs);

                        context.sendBroadcast(waitTimeIntent);

                    } else {

                        // Once retries reach the limit, the scan runs at once, and the handler
                        // then deletes the row and broadcasts ACTION_DOWNLOAD_RETRIES_REACHED.
                        downloadQueueHandler.sendMessage(message);

                    }
                }

            } else {

                Log.i(DownloadUtils.TAG, LOG_LABEL + ":: " + "   >>> [[[ NO Valid Download Found ]]] ");
            }

        } catch (Exception exception) {

            LogUtils.logException(exception, LOG_LABEL);

        }


    }
}
