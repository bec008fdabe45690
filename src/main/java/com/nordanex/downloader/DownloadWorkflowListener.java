package com.nordanex.downloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * This class listens for the broadcast announcing the change in the <code>Download</code> status
 */

public class DownloadWorkflowListener extends BroadcastReceiver {

    private final String LOG_LABEL = "DownloadWorkflowListener";

    @Override
    public void onReceive(Context context, Intent intent) {
        //Get the event
        String action = intent.getAction();

        // If invalid value, Do Nothing
        if (action == null) return;

        // Only the not-empty action is acted on. The other actions in this receiver's filter, such
        // as ACTION_DOWNLOAD_QUEUE_EMPTY and ACTION_DOWNLOAD_FAILED, end here with no effect.
        if (action.equals(DownloadManager.ACTION_DOWNLOAD_QUEUE_NOT_EMPTY)) {

            /*If there are more downloads waiting in queue then Send a message to the DownloaderQueueHandler to start fetching more downloads*/

            Log.i(Util.TAG, "DownloadWorkflowListener :: Download Queue not empty , starting the DownloadQueueHandler");

            Handler downloadQueueHandler = DownloadManager.instance().getDownloadQueueHandler();
            // Message.obtain takes a pooled message aimed at the queue handler, which starts a
            // queue scan whatever its what value.
            Message nextMsg = Message.obtain(downloadQueueHandler, DownloadQueueHandler.NO_DELAY);
            downloadQueueHandler.sendMessage(nextMsg);
        }
    }
}
