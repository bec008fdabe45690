/*
 * Maps one download's progress record to a row of the DownloadStatistics SQLite table and back.
 * The column constants feed CREATE_TABLE, the Cursor constructor and getContent, so a renamed or
 * added column must change in all three together. A new record takes a Download's id and file name
 * and gets a fresh random UUID as its key. Reading a row restores that key, so writing the object
 * again updates the same row instead of adding one.
 */
package com.nordanex.downloader;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.UUID;

public final class DownloadStatistics {

    static final String TABLE_NAME = "DownloadStatistics";

    static final String COL_ID = "ID";
    static final String COL_DOWNLOAD_ID = "DOWNLOAD_ID";

    static final String COL_FILE_NAME = "FILE_NAME";
    static final String COL_STARTED_DATETIME = "STARTED_DATETIME";
    static final String COL_COMPLETED_DATETIME = "COMPLETED_DATETIME";
    static final String COL_DOWNLOAD_STATUS = "DOWNLOAD_STATUS";
    static final String COL_BYTES_DOWNLOADED = "BYTES_DOWNLOADED";

    /**
     * Lists the columns in table order and can serve as the projection for a query whose rows are
     * read by the Cursor constructor.
     */
    public static final String FIELDS[] = {
            COL_ID,
            COL_DOWNLOAD_ID,
            COL_FILE_NAME,
            COL_STARTED_DATETIME,
            COL_COMPLETED_DATETIME,
            COL_DOWNLOAD_STATUS,
            COL_BYTES_DOWNLOADED
    };

    static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" +
            COL_ID + " TEXT PRIMARY KEY NOT NULL, " +
            COL_DOWNLOAD_ID + " TEXT NOT NULL DEFAULT '', " +
            COL_FILE_NAME + " TEXT NOT NULL DEFAULT '', " +
            COL_STARTED_DATETIME + " INTEGER NOT NULL DEFAULT -1, " +
            COL_COMPLETED_DATETIME + " INTEGER NOT NULL DEFAULT -1, " +
            COL_DOWNLOAD_STATUS + " INTEGER NOT NULL DEFAULT -1, " +
            COL_BYTES_DOWNLOADED + " INTEGER NOT NULL DEFAULT 0 " +
            ")";

    private static final String LOG_LABEL = "download." + DownloadStatistics.class.getSimpleName();

    /**
     * Every new object gets its own key, so two records made for the same download become two
     * rows, and both count toward byte totals summed by downloadId.
     */
    public String id = UUID.randomUUID().toString();
    public String downloadId = "";
    public String filename = "";
    /**
     * The -1 values match the column defaults. Monthly totals filter on completedDatetime, so a
     * record still at -1 is left out of them.
     */
    public long startedDatetime = -1L;
    public long completedDatetime = -1L;
    public int downloadStatus = DownloadManager.STATUS_PENDING;
    public long bytesDownloaded = 0L;

    DownloadStatistics(Download download) {
        this.downloadId = download.downloadId;
        this.filename = download.filename;
    }

    /**
     * The cursor must already be positioned on a row and include every column in FIELDS, because
     * each value is looked up by column name.
     */
    public DownloadStatistics(Cursor cursor) {
        this.id = cursor.getString(cursor.getColumnIndex(COL_ID));
        this.downloadId = cursor.getString(cursor.getColumnIndex(COL_DOWNLOAD_ID));
        this.filename = cursor.getString(cursor.getColumnIndex(COL_FILE_NAME));
        this.startedDatetime = cursor.getLong(cursor.getColumnIndex(COL_STARTED_DATETIME));
        this.completedDatetime = cursor.getLong(cursor.getColumnIndex(COL_COMPLETED_DATETIME));
        this.downloadStatus = cursor.getInt(cursor.getColumnIndex(COL_DOWNLOAD_STATUS));
        this.bytesDownloaded = cursor.getLong(cursor.getColumnIndex(COL_BYTES_DOWNLOADED));
    }

    ContentValues getContent() {
        ContentValues values = new ContentValues();
        values.put(COL_ID, this.id);
        values.put(COL_DOWNLOAD_ID, this.downloadId);
        values.put(COL_FILE_NAME, this.filename);
        values.put(COL_STARTED_DATETIME, this.startedDatetime);
        values.put(COL_COMPLETED_DATETIME, this.completedDatetime);
        values.put(COL_DOWNLOAD_STATUS, this.downloadStatus);
        values.put(COL_BYTES_DOWNLOADED, this.bytesDownloaded);
        return values;
    }
}
