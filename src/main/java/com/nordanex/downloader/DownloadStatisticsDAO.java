/*
 * A lazily created singleton that reads and writes DownloadStatistics rows through DatabaseHelper.
 * putDownloadStatistics upserts a record by its id. The read methods sum BYTES_DOWNLOADED over all
 * rows, over one download id, or over rows completed in the current month, and
 * clearDownloadStatistics empties the table. Database calls run while holding the DAO's monitor,
 * and each method catches and logs exceptions, returning a fallback value instead of throwing.
 */
package com.nordanex.downloader;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.nordanex.utilslib.logging.LogUtils;

import org.apache.commons.lang3.StringUtils;

final class DownloadStatisticsDAO {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile DownloadStatisticsDAO singleton = null;
    private DatabaseHelper databaseHelper;
    private static final String LOG_LABEL = "download." + DownloadStatisticsDAO.class.getSimpleName();

    private DownloadStatisticsDAO() {
        this.databaseHelper = DatabaseHelper.instance();
    }

    /**
     * The first check skips locking once the instance exists; the second, inside the lock, stops
     * two racing threads from each creating one.
     */
    static DownloadStatisticsDAO getInstance() {
        if (singleton == null) {

            synchronized (DownloadStatisticsDAO.class) {
                if (singleton == null) singleton = new DownloadStatisticsDAO();
            }
        }
        return singleton;
    }

    synchronized boolean putDownloadStatistics(DownloadStatistics downloadStatistics) {
        boolean result = false;
        int affectedRows = 0;
        long rowId = -1L;
        try {
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            Log.i(DownloadUtils.TAG, LOG_LABEL + " Inserting download status into database");
            synchronized (this) {
                // Tries an update keyed on the record id first and inserts only when no row
                // matched. For example, the first save of a new record updates 0 rows and inserts,
                // while a later save of the same object updates 1 row.
                affectedRows += db.update(DownloadStatistics.TABLE_NAME, downloadStatistics.getContent(), DownloadStatistics.COL_ID + " IS ? ", new String[]{downloadStatistics.id});
            }
            if (affectedRows > 0) {
                result = true;
            } else {
                synchronized (this) {
                    rowId = db.insert(DownloadStatistics.TABLE_NAME, null, downloadStatistics.getContent());
                    // insert returns -1 when the row could not be added, and result then stays
                    // false.
                    if (rowId > -1) result = true;
                }
            }
        } catch (Exception exception) {
            LogUtils.logException(exception, LOG_LABEL);
        }
        Log.i(DownloadUtils.TAG, LOG_LABEL + " Result of Insertion " + result);
        return result;
    }

    long getCurrentMonthDownloadedBytes() {
        // Counts bytes from midnight on the 1st of this month up to now.
        return getDownloadedBytesBetween(DownloadUtils.getMonthStartDatetime(), System.currentTimeMillis());
    }

    /**
     * BETWEEN includes both ends and filters on completion time. The method returns 0 both when no
     * row matches and when the query fails.
     */
    private long getDownloadedBytesBetween(long startTime, long endTime) {
        long result = 0L;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = databaseHelper.getReadableDatabase();
            synchronized (this) {
                cursor = db.query(DownloadStatistics.TABLE_NAME, new String[]{DownloadStatistics.COL_BYTES_DOWNLOADED}, DownloadStatistics.COL_COMPLETED_DATETIME + " BETWEEN ? AND ? ", new String[]{String.valueOf(startTime), String.valueOf(endTime)}, null, null, null);
            }
            if (cursor.moveToFirst()) {
                do {
                    result += cursor.getLong(0);
                } while (cursor.moveToNext());
            }
        } catch (Exception exception) {
            LogUtils.logException(exception, LOG_LABEL);
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    long getDownloadedBytes() {
        return getDownloadedBytes(null, null);
    }

    private long getDownloadedBytes(String whereClause, String[] whereClauseArgs) {
        // Stays -1 if the query throws or yields no row.
        long result = -1L;
        Cursor cursor = null;
        StringBuilder queryBuilder;
        try {
            SQLiteDatabase db = databaseHelper.getReadableDatabase();
            synchronized (this) {
                queryBuilder = new StringBuilder();
                queryBuilder.append("SELECT ")
                        .append("SUM(").append(DownloadStatistics.COL_BYTES_DOWNLOADED).append(")").append(" AS ").append("TOTAL")
                        .append(" FROM ").append(DownloadStatistics.TABLE_NAME)
                        .append(StringUtils.isEmpty(whereClause) ? "" : " WHERE " + whereClause);
                cursor = db.rawQuery(queryBuilder.toString(), whereClauseArgs);
            }
            if (cursor.moveToFirst()) result = cursor.getLong(cursor.getColumnIndex("TOTAL"));
        } catch (Exception exception) {
            LogUtils.logException(exception, LOG_LABEL);
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    long getDownloadedBytesByDownloadId(String downloadId) {
        // String.valueOf turns a null id into the text "null", so a null argument matches only
        // rows whose DOWNLOAD_ID is that text.
        return getDownloadedBytes(DownloadStatistics.COL_DOWNLOAD_ID + " IS ? ", new String[]{String.valueOf(downloadId)});
    }

    int clearDownloadStatistics() {
        int noOfRowsDeleted = 0;
        try {
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            synchronized (this) {
                // The where clause "1" matches every row and makes delete report how many rows it
                // removed; the method returns 0 if it fails.
                noOfRowsDeleted += db.delete(DownloadStatistics.TABLE_NAME, "1", null);
            }
        } catch (Exception exception) {
            LogUtils.logException(exception, LOG_LABEL);
        }
        return noOfRowsDeleted;
    }
}
