/*
 * Maps one row of the Download table to and from Java fields. A row becomes an object through the
 * Cursor constructor; a new request becomes one through the DownloadRequest constructor.
 * getContent() turns an object back into ContentValues for writing. Each column name constant
 * doubles as a ContentValues key and a cursor lookup key. FIELDS and CREATE_TABLE must list the
 * same columns as those constants.
 */
package com.nordanex.downloader;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Comparator;
import java.util.UUID;

/**
 * Represents a Download Entity
 */
final class Download implements Comparator<Download>
{
    private static final String LOG_LABEL = "database.model.Download";

    public static final String TABLE_NAME = "Download";
    public static final String COL_DOWNLOAD_ID = "DOWNLOAD_ID";
    /**
     * A fresh random id is made for every object; the Cursor constructor replaces it with the
     * stored one, while the request constructor keeps it as the new row's key.
     */
    public String downloadId = UUID.randomUUID().toString();

    public static final String COL_FILENAME = "FILENAME";
    public String filename = "";

    public static final String COL_TYPE = "TYPE";
    public String type = "";

    public static final String COL_SERVER_PATH = "SERVER_PATH";
    public String serverPath = "";

    public static final String COL_LOCAL_PATH = "LOCAL_PATH";
    public String localPath = "";

    public static final String COL_DOWNLOAD_STATUS = "DOWNLOAD_STATUS";
    public int downloadStatus = DownloadManager.STATUS_PENDING;

    public static final String COL_BYTES_SO_FAR_DOWNLOADED = "BYTES_SO_FAR_DOWNLOADED";
    public long bytesSoFarDownloaded = 0;

    public static final String COL_CONTENT_SIZE_BYTES = "CONTENT_SIZE_BYTES";
    /**
     * The -1 defaults here and below match the CREATE_TABLE column defaults, so a row written with
     * unset fields equals one inserted with those columns omitted.
     */
    public long downloadContentSize = -1;

    public static final String COL_TOTAL_FILE_SIZE_BYTES = "TOTAL_FILE_SIZE_BYTES";
    public long totalFileSize = -1;

    public static final String COL_RETRIES = "RETRIES";
    public int retries = -1;

    public static final String COL_STARTED_DATETIME = "STARTED_DATETIME";
    public long startedDatetime = -1;

    public static final String COL_COMPLETED_DATETIME = "COMPLETED_DATETIME";
    public long completedDatetime = -1;

    public static final String COL_PRIORITY = "PRIORITY";
    public int priority = -1;

    public static final String COL_FOREIGN_ID = "FOREIGN_ID";
    public String foreignId = "";

    /**
     * A projection listing every column, in the same order as CREATE_TABLE, so a query using it
     * gives the Cursor constructor all the columns it reads.
     */
    public static final String[] FIELDS = {COL_DOWNLOAD_ID, COL_FILENAME, COL_TYPE, COL_SERVER_PATH,
            COL_LOCAL_PATH, COL_DOWNLOAD_STATUS, COL_BYTES_SO_FAR_DOWNLOADED, COL_CONTENT_SIZE_BYTES,
            COL_TOTAL_FILE_SIZE_BYTES, COL_RETRIES, COL_STARTED_DATETIME, COL_COMPLETED_DATETIME,
            COL_PRIORITY, COL_FOREIGN_ID};

    public static final String CREATE_TABLE =
            "CREATE TABLE Download (DOWNLOAD_ID TEXT NOT NULL DEFAULT '', FILENAME TEXT NOT NULL DEFAULT '', TYPE TEXT NOT NULL DEFAULT '', SERVER_PATH TEXT NOT NULL DEFAULT '', " +
                    "LOCAL_PATH TEXT NOT NULL DEFAULT '', DOWNLOAD_STATUS INTEGER NOT NULL DEFAULT 1, BYTES_SO_FAR_DOWNLOADED INTEGER NOT NULL DEFAULT 0, CONTENT_SIZE_BYTES INTEGER NOT NULL DEFAULT -1, " +
                    "TOTAL_FILE_SIZE_BYTES INTEGER NOT NULL DEFAULT -1, RETRIES INTEGER NOT NULL DEFAULT -1, STARTED_DATETIME INTEGER NOT NULL DEFAULT -1, COMPLETED_DATETIME INTEGER NOT NULL DEFAULT -1, " +
                    "PRIORITY INTEGER NOT NULL DEFAULT -1, FOREIGN_ID TEXT NOT NULL DEFAULT '' )";

    /**
     * Reads the row the cursor is currently on, so the caller must have moved it to a valid row.
     * Every column must be in the query's projection, or getColumnIndex returns -1 and the read
     * fails.
     */
    Download(Cursor cursor){
        downloadId = cursor.getString(cursor.getColumnIndex(COL_DOWNLOAD_ID));
        filename = cursor.getString(cursor.getColumnIndex(COL_FILENAME));
        type = cursor.getString(cursor.getColumnIndex(COL_TYPE));
        serverPath = cursor.getString(cursor.getColumnIndex(COL_SERVER_PATH));
        localPath = cursor.getString(cursor.getColumnIndex(COL_LOCAL_PATH));
        downloadStatus = cursor.getInt(cursor.getColumnIndex(COL_DOWNLOAD_STATUS));
        bytesSoFarDownloaded = cursor.getLong(cursor.getColumnIndex(COL_BYTES_SO_FAR_DOWNLOADED));
        downloadContentSize = cursor.getLong(cursor.getColumnIndex(COL_CONTENT_SIZE_BYTES));
        totalFileSize = cursor.getLong(cursor.getColumnIndex(COL_TOTAL_FILE_SIZE_BYTES));
        retries = cursor.getInt(cursor.getColumnIndex(COL_RETRIES));
        startedDatetime = cursor.getLong(cursor.getColumnIndex(COL_STARTED_DATETIME));
        completedDatetime = cursor.getLong(cursor.getColumnIndex(COL_COMPLETED_DATETIME));
        priority = cursor.getInt(cursor.getColumnIndex(COL_PRIORITY));
        foreignId = cursor.getString(cursor.getColumnIndex(COL_FOREIGN_ID));
    }

    /**
     * Copies only what a request supplies. Status stays pending, bytes downloaded stays 0, and
     * content size, retries and both timestamps stay -1 until the download runs.
     */
    Download(DownloadRequest downloadRequest){
        filename = downloadRequest.filename;
        type = downloadRequest.type;
        serverPath = downloadRequest.serverPath;
        localPath = downloadRequest.localPath;
        totalFileSize = downloadRequest.totalFileSize;
        priority = downloadRequest.priority;
        foreignId = downloadRequest.foreignId;
    }

    /**
     * Includes DOWNLOAD_ID along with every other column, so the same values serve both an insert
     * and a full-row update.
     */
    ContentValues getContent(){
        ContentValues content = new ContentValues();
        content.put(COL_DOWNLOAD_ID, downloadId);
        content.put(COL_FILENAME, filename);
        content.put(COL_TYPE, type);
        content.put(COL_SERVER_PATH, serverPath);
        content.put(COL_LOCAL_PATH, localPath);
        content.put(COL_DOWNLOAD_STATUS, downloadStatus);
        content.put(COL_BYTES_SO_FAR_DOWNLOADED, bytesSoFarDownloaded);
        content.put(COL_CONTENT_SIZE_BYTES, downloadContentSize);
        content.put(COL_TOTAL_FILE_SIZE_BYTES, totalFileSize);
        content.put(COL_RETRIES, retries);
        content.put(COL_STARTED_DATETIME, startedDatetime);
        content.put(COL_COMPLETED_DATETIME, completedDatetime);
        content.put(COL_PRIORITY, priority);
        content.put(COL_FOREIGN_ID, foreignId);
        return content;
    }

    /**
     * Compares two Download objects by their server path.
     * @param lhs   the first object to be compared.
     * @param rhs   the second object to be compared.
     * @return a negative value, zero or a positive value as lhs's server path is less than,
     *         equal to or greater than rhs's
     */
    @Override
    public int compare(Download lhs, Download rhs)
    {
        // String order compares UTF-16 code units, not numbers inside the path. So "files/10"
        // sorts before "files/9", because '1' is less than '9'.
        return lhs.serverPath.compareTo(rhs.serverPath);
    }
}
