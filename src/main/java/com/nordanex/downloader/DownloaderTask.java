/*
 * Downloads one file in the background into a ".part" file beside its local path, resumes from
 * that file's length with an HTTP Range request, and renames it to the final path on success.
 * onPreExecute registers the task and broadcasts the start. doInBackground runs init, then streams
 * the response into the part file while it saves byte counts and publishes progress. onPostExecute
 * or onCancelled then unregisters the task. The worker and the callbacks share the success flag
 * and the Download's status, and pause() or cancel() set that status before cancelling so the
 * worker keeps it.
 */
package com.nordanex.downloader;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.nordanex.utilslib.CommonUtils;
import com.nordanex.utilslib.FileUtils;
import com.nordanex.utilslib.logging.LogUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

final class DownloaderTask extends AsyncTask<Void, Long, String> {

    private static final String LOG_LABEL = "download.Downloader";
    /**
     * Sizes both the BufferedInputStream buffer and the chunk array, so each loop pass handles at
     * most 8 KiB.
     */
    private static final int BUFFER_SIZE = 8 * 1024;

    private Context context;
    private Download download;
    /**
     * Stays -1 until a successful response reports its body length; OkHttp also gives -1 when the
     * length is unknown.
     */
    private long contentLength;
    private DownloadStatistics downloadStatistics;
    /**
     * Bytes already in the part file when the run starts; this is both the Range offset and part
     * of the progress denominator.
     */
    private long partDownloaded;
    private File partFile;
    private boolean success;
    private DownloadDAO downloadDAO;
    private DownloadStatisticsDAO downloadStatisticsDAO;
    private final DataUsageInterface dataUsageInterface;
    /**
     * Counts only this run's bytes, unlike download.bytesSoFarDownloaded, which carries over
     * across resumes.
     */
    private long bytesDownloadedByTask;

    DownloaderTask(Context context, Download download) {
        this.context = context;
        this.download = download;
        downloadDAO = DownloadDAO.getInstance();
        downloadStatisticsDAO = DownloadStatisticsDAO.getInstance();
        dataUsageInterface = DownloadManager.instance().getDataUsageInterface();
        // Starts true; only the failure and cancel paths clear it, and onPostExecute reads it to
        // choose the broadcast.
        success = true;
        partDownloaded = 0;
        contentLength = -1;
        bytesDownloadedByTask = 0;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Registered before any work; onPostExecute or onCancelled removes it again.
        DownloadManager.instance().addDownloader(this);
        broadcastAction(DownloadManager.ACTION_DOWNLOAD_STARTED);
        // Runs on the UI thread before doInBackground, so the directory exists when init looks for
        // the part file and the RandomAccessFile opens it.
        FileUtils.createDir(new File(download.localPath).getParentFile());
    }

    /**
     * Must run before the request is built, because the Range offset comes from partDownloaded; it
     * also creates the statistics record that the finally block completes.
     */
    private void init() throws IllegalStateException {

        if (download == null) {
            throw new IllegalStateException("download == null");
        }

        download.downloadStatus = DownloadManager.STATUS_RUNNING;
        download.startedDatetime = System.currentTimeMillis();
        downloadDAO.updateDownload(download);

        downloadStatistics = new DownloadStatistics(download);
        downloadStatistics.startedDatetime = download.startedDatetime;
        downloadStatisticsDAO.putDownloadStatistics(downloadStatistics);

        File dir = new File(download.localPath).getParentFile();

        partFile = new File(dir, download.filename + ".part");

        if (partFile.exists()) {
            partDownloaded = partFile.length();
            // The delete happens inside the log call, so dropping that line would keep a stale
            // part. A negative totalFileSize makes any part count as complete and be discarded;
            // with totalFileSize 1000 and a 400-byte part, the request asks for bytes=400-.
            if (partDownloaded >= download.totalFileSize) { // part file size is
                // not less than file size.
                // Discarding it.
                Log.i(DownloadUtils.TAG, LOG_LABEL + " " + "Deleted previous part file [ " + partFile.getName() + " ] [ " + partFile.delete() + " ]");
                partDownloaded = 0;
            }
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        super.onProgressUpdate(values);
        if(contentLength<=0) // Unknown
            return;
        // This is download.bytesSoFarDownloaded, which includes bytes from earlier runs.
        long bytesSoFarDownloaded = values[0];
        // Multiplies in long before dividing, so large byte counts don't overflow; 512 of 2048
        // gives 25. A ranged response's length counts only the bytes after the part file.
        int progress = (int)(bytesSoFarDownloaded*100/(partDownloaded + contentLength));
        // Looked up on each update; a null listener just skips the report.
        ProgressUpdateInterface progressUpdateInterface = DownloadManager.instance().getProgressUpdateInterface();
        if (progressUpdateInterface != null) {
            progressUpdateInterface.progressUpdate(progress);
        }

    }

    /***
     * Downloads the file into its part file.
     *
     * @return "SUCCESSFUL" or the reason for failure
     */
    @Override
    protected String doInBackground(Void... unused) {

        // Returned as is when streaming ends with a size mismatch, since that path only clears
        // success.
        String status = "UNKNOWN_ERROR";

        InputStream inputStream = null;
        BufferedInputStream bufferedInputStream = null;
        RandomAccessFile outputFile = null;
        Response response = null;

        try {

            // Inside the try, so a failure in init goes through the catch blocks and the finally.
            init();

            // With an empty or discarded part file this asks for bytes=0-, the whole file.
            Request request = new Request.Builder()
                    .url(download.serverPath)
                    .addHeader("User-Agent", CommonUtils.getUserAgent(context,DownloadManager.instance().getApplicationName()))
                    .addHeader("Range", "bytes=" + partDownloaded + "-")
                    .build();

            // newBuilder keeps the shared client's settings and adds the manager's timeouts.
            OkHttpClient client = DownloadUtils.getOkHttpClient().newBuilder()
                    .connectTimeout(DownloadManager.instance().getConnectTimeoutInMillis(), TimeUnit.MILLISECONDS)
                    .readTimeout(DownloadManager.instance().getReadTimeOutInMillis(), TimeUnit.MILLISECONDS)
                    .build();


            response = client.newCall(request).execute();

            // Any 2xx code enters here, so both 200 and 206 are handled.
            if (response.isSuccessful()) {

                contentLength = response.body().contentLength();
                inputStream = response.body().byteStream();

                bufferedInputStream = new BufferedInputStream(inputStream, BUFFER_SIZE);
                outputFile = new RandomAccessFile(partFile, "rw");
                // A server that ignores the Range header answers 200 with the whole file, which
                // replaces the part file instead of being appended to it.
                if (response.code() != 206) {
                    outputFile.setLength(0);
                    partDownloaded = 0;
                    download.bytesSoFarDownloaded = 0;
                }
                // Appends after the existing bytes, or writes from 0 after the truncation above.
                outputFile.seek(outputFile.length());

                byte[] data = new byte[BUFFER_SIZE];
                int numBytesRead;

                if (contentLength >= 0) {

                    // For a 206 this is only the remaining bytes, not the whole file.
                    download.downloadContentSize = contentLength;

                    // A negative totalFileSize made init discard the part file, so this request
                    // began at byte 0 and contentLength is the whole file.
                    if (download.totalFileSize < 0){
                        // not known yet; once set it is not altered here
                        download.totalFileSize = contentLength;
                        broadcastAction(DownloadManager.ACTION_DOWNLOAD_FILE_SIZE_CHANGED);
                    }

                    downloadDAO.updateDownload(download);

                }
                else
                    Log.w(DownloadUtils.TAG, LOG_LABEL + " " + "{{{ server did not report the file length, using it from file table }}}");

                // read returns -1 at the end of the body; cancellation is checked after each read,
                // so the chunk just read is not written.
                while ((numBytesRead = bufferedInputStream.read(data)) != -1) {

                    if (isCancelled()) {
                        status = "Download ID [" + download.downloadId + "]  " + partFile + " Task Cancelled";
                        success = false;
                        break;
                    }

                    outputFile.write(data, 0, numBytesRead);
                    bytesDownloadedByTask += numBytesRead;

                    // The chunk is written and counted before the limit check, so the chunk that
                    // crosses the limit still lands in the part file.
                    if(dataUsageInterface != null) {
                        dataUsageInterface.addAndGetDataUsedBytes(numBytesRead);

                        if (!DownloadUtils.dataAvailable()) {
                            throw new DataNotAvailableException();
                        }
                    }

                    download.bytesSoFarDownloaded += numBytesRead;

                    // Saved after every chunk so that a later run can resume from the stored
                    // count.
                    downloadDAO.updateBytesSoFarDownloaded(download.downloadId,
                            download.bytesSoFarDownloaded);

                    publishProgress(download.bytesSoFarDownloaded);

                }

                // Checks the whole part file, for example 400 resumed plus 600 written against
                // 1000; a totalFileSize of 0 or less skips the check.
                if (download.totalFileSize > 0 && outputFile.length() != download.totalFileSize)
                {
                    Log.e(DownloadUtils.TAG, LOG_LABEL + " " + "Inconsistent download completion." + "File size didn't match");
                    success = false;
                }
            }
            else
            {
                // The error body becomes the returned status, which onPostExecute logs.
                status = response.body().string();
                success = false;
                // A Range request of bytes=0- on an empty file gets 416 Range Not Satisfiable.
                if (download.totalFileSize == 0 && response.code() == 416) {
                    // a zero-size file cannot satisfy the range request,
                    // so an empty part file is created instead
                    Log.i(DownloadUtils.TAG, LOG_LABEL + " " + "Cannot download file with size zero." + "Instead creating an empty file to avoid dependency mis match.Result of explicit creation [ " + partFile.createNewFile() + " ]");
                    success = true;
                }
            }

            if (success) {
                download.downloadStatus = DownloadManager.STATUS_SUCCESSFUL;
                status = "SUCCESSFUL";
            }
            // A task stopped by pause() or cancel() keeps the status that they set.
            else if (!isCancelled()) {
                download.downloadStatus = DownloadManager.STATUS_FAILED;
            }

        }
        catch (DataNotAvailableException dnae)
        {
            // Thrown from the loop once DownloadUtils.dataAvailable() reports false.
            success = false;
            status = dnae.getMessage();
            download.downloadStatus = DownloadManager.STATUS_CANCELLED_NO_BANDWIDTH;
            broadcastAction(DownloadManager.ACTION_DOWNLOAD_THRESHOLD_REACHED);
            LogUtils.logException(dnae, LOG_LABEL);
        }
        catch (Exception e)
        {
            success = false;
            status = e.getMessage();
            // Keeps the PAUSED or CANCELLED status that pause() or cancel() set.
            if (!isCancelled())
                download.downloadStatus = DownloadManager.STATUS_FAILED;
            LogUtils.logException(e, LOG_LABEL);
        }
        finally
        {

            try {

                // Closing the response releases its connection and body.
                if (response != null)
                    response.close();

                if (outputFile != null)
                    outputFile.close();

                if (inputStream != null)
                    inputStream.close();

                if (bufferedInputStream != null)
                    bufferedInputStream.close();
            }
            catch (IOException ioex) {
                LogUtils.logException(ioex, LOG_LABEL);
            }

            // Runs on every outcome, including cancellation, so the stored row and statistics
            // carry the final status and this run's byte count.
            download.completedDatetime = System.currentTimeMillis();
            downloadDAO.updateDownload(download);

            downloadStatistics.downloadStatus = download.downloadStatus;
            downloadStatistics.bytesDownloaded = bytesDownloadedByTask;
            downloadStatistics.completedDatetime = download.completedDatetime;
            downloadStatisticsDAO.putDownloadStatistics(downloadStatistics);

        }

        return status;
    }

    /**
     * Called from both the UI thread and doInBackground; when download is null, each extra gets a
     * placeholder value.
     */
    private void broadcastAction(String action) {
        Intent downloaderIntent = new Intent(action);
        downloaderIntent.putExtra(DownloadContract.FILENAME, download!= null ? download.filename :"NO_NAME");
        downloaderIntent.putExtra(DownloadContract.RETRIES, download!= null ? download.retries :"NO_RETRIES");
        downloaderIntent.putExtra(DownloadContract.FOREIGN_ID, download!= null ? download.foreignId :"NO_ID");
        downloaderIntent.putExtra(DownloadContract.DOWNLOAD_ID, download!= null ? download.downloadId :"NO_ID");
        downloaderIntent.putExtra(DownloadContract.BYTES_DOWNLOADED_NOW, bytesDownloadedByTask);
        downloaderIntent.putExtra(DownloadContract.BYTES_SO_FAR_DOWNLOADED, download!= null ? download.bytesSoFarDownloaded :-1L);
        downloaderIntent.putExtra(DownloadContract.TOTAL_FILE_SIZE_BYTES, download!= null ? download.totalFileSize :-1L);
        downloaderIntent.putExtra(DownloadContract.TYPE, download!= null ? download.type :"NO_TYPE");

        context.sendBroadcast(downloaderIntent);
    }

    @Override
    protected void onPostExecute(String status) {
        super.onPostExecute(status);
        Log.d(DownloadUtils.TAG, LOG_LABEL + " " + "Download Status String : " + status);

        String action;

        if (success) {

            action = DownloadManager.ACTION_DOWNLOAD_COMPLETE;

            File file = new File (download.localPath);

            // Only the rename's result is logged; a missing part file skips the rename, yet
            // COMPLETE is still broadcast.
            if (partFile.exists())
                Log.i(DownloadUtils.TAG, LOG_LABEL + " " + "Download Success , Renaming the .part to real fileName ["
                            + partFile.renameTo(file) + " ]");

        }
        else
            action = DownloadManager.ACTION_DOWNLOAD_FAILED;

        broadcastAction(action);
        DownloadManager.instance().removeDownloader(this);

    }

    /**
     * AsyncTask calls this instead of onPostExecute after a cancel, so no complete or failed
     * broadcast is sent; pause() and cancel() have already sent their own.
     */
    protected void onCancelled() {
        Log.i(DownloadUtils.TAG, LOG_LABEL + " " + "{{{ onCancelled Called }}}");
        DownloadManager.instance().removeDownloader(this);
    }

    /**
     * The status is set before cancel(true) so that doInBackground, seeing isCancelled, leaves it
     * in place; the worker thread may be interrupted.
     */
    final boolean pause() {
        download.downloadStatus = DownloadManager.STATUS_PAUSED;
        boolean returnValue = this.cancel(true);
        broadcastAction(DownloadManager.ACTION_DOWNLOAD_PAUSED);
        return returnValue;
    }

    final boolean cancel() {
        download.downloadStatus = DownloadManager.STATUS_CANCELLED;
        boolean returnValue = this.cancel(true);

        broadcastAction(DownloadManager.ACTION_DOWNLOAD_CANCELLED);

        // partFile is null if init never ran.
        if (partFile != null && partFile.exists()) {
            Log.i(DownloadUtils.TAG, LOG_LABEL + " " + "Deleting part file => [ " + partFile.delete() + " ]");
        }

        return returnValue;
    }

}
