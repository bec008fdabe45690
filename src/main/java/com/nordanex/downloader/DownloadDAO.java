/*
 * Keeps the download queue in one SQLite table named "Download", reached through a single shared
 * instance that gets its database from DatabaseHelper. Callers add rows with the enqueue methods,
 * change or remove them with the update and delete methods, and read them back in one of two ways:
 * as Download objects built from the first cursor row, or as open Cursors filtered by status,
 * priority or an identifier column. Counts and byte totals come from raw COUNT and SUM queries.
 * Each insert, update, delete and query is issued while holding this instance's own monitor, so
 * threads sharing the instance take turns. Exceptions are caught and logged, and failure shows up
 * as false, null, 0 or -1. Cursors returned to callers stay open and must be closed by them.
 */
package com.nordanex.downloader;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.nordanex.utilslib.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class DownloadDAO {

    /**
     * Marked volatile so that a thread passing the unlocked check in getInstance sees a fully
     * built instance, not a partly constructed one.
     */
    private static volatile DownloadDAO singleton;
    /**
     * Each method asks this helper for a readable or writable database at the time of the call,
     * rather than holding one open.
     */
    private DatabaseHelper databaseHelper;
    private static final String LOG_LABEL = "database.dao.DownloadDAO";

    private DownloadDAO() {
        databaseHelper = DatabaseHelper.instance();
    }

    /**
     * The first null check skips locking once the instance exists. The second check, inside the
     * lock, stops two threads that both saw null on the first call from building two instances.
     */
    @SuppressWarnings("DoubleCheckedLocking")
    protected static DownloadDAO getInstance() {
        if ( singleton == null ) {

            synchronized ( DownloadDAO.class ) {

                if ( singleton == null )
                    singleton = new DownloadDAO();

            }

        }

        return singleton;
    }


    /**
     * Inserts every given download inside one transaction and returns the ones whose insert
     * produced a row id. enqueueDownload catches its own exceptions, so one failed insert only
     * leaves that download out of the returned set. An exception thrown outside it skips
     * setTransactionSuccessful, and the finally block then rolls back.
     */
    Set<Download> enqueueBatchDownload(Set<Download> downloads) {

        Set<Download> enqueuedSet = new HashSet<>();
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        try {

            // A null or empty set returns an empty result before any transaction begins. The
            // finally block still runs in that case.
            if (downloads == null || downloads.size() == 0) {
                return enqueuedSet;
            }

            synchronized (this) {

                db.beginTransaction();

                for ( Download download : downloads ) {

                    // enqueueDownload locks the same monitor again. Java monitors are reentrant,
                    // so this nested lock from the same thread does not block.
                    if ( enqueueDownload(download) ) {
                        enqueuedSet.add(download);
                    }

                }

                db.setTransactionSuccessful();

            }

        }catch ( Exception ex ) {
            LogUtils.logException(ex, LOG_LABEL);
        } finally {

           synchronized (this) {

               // Guards against ending a transaction that was never begun. For example, empty
               // input returns before beginTransaction, so inTransaction is false here and
               // endTransaction is skipped.
               if ( db.inTransaction() ) {
                   db.endTransaction();
               }

           }

        }

        return enqueuedSet;
    }

    /**
     * SQLiteDatabase.insert returns -1 when the row cannot be inserted, so any row id of 0 or more
     * counts as success. The log line records the filename, type and outcome either way.
     */
    boolean enqueueDownload(Download download) {

        boolean success = false;

        try {

            SQLiteDatabase db = databaseHelper.getWritableDatabase();

            synchronized (this) {
                long rowId = db.insert("Download", null, download.getContent());
                success = rowId > -1;
            }

            Log.i(DownloadUtils.TAG,"database.dao.DownloadDAO Enqueue of " + download.filename +" of type " + download.type +" into the download queue => [ " + success + " ]");

        } catch ( Exception ex ) {
            LogUtils.logException(ex,  LOG_LABEL);
        }

        return success;
    }

    /**
     * Returns the first row whose DOWNLOAD_ID matches. It returns null if nothing matches, if the
     * query failed and left the cursor null, or if building the Download threw.
     */
    Download getDownloadById(String downloadId) {
        Cursor cursor =  getDownloadCursor(Download.FIELDS,"DOWNLOAD_ID IS ?", new String[]{downloadId});
        Download item = null;

        try {
            if (cursor != null && cursor.moveToFirst()) {
                item = new Download(cursor);
            }
        } catch (Exception ex) {
            LogUtils.logException(ex,  LOG_LABEL);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return item;
    }

    /**
     * Works like getDownloadById but keyed on SERVER_PATH. If several rows share a path, only the
     * first row the cursor yields is returned.
     */
    Download getDownloadByServerPath(String serverPath) {
        Cursor cursor =  getDownloadCursor(Download.FIELDS,"SERVER_PATH IS ?", new String[]{serverPath});
        Download item = null;

        try {
            if (cursor != null && cursor.moveToFirst()) {
                item = new Download(cursor);
            }
        } catch (Exception ex) {
            LogUtils.logException(ex,  LOG_LABEL);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return item;
    }

    /**
     * Writes every value from download.getContent() onto the row with the same downloadId.
     */
    boolean updateDownload(Download download) {
        return updateDownload("DOWNLOAD_ID IS ? ", new String[]{download.downloadId}, download.getContent());
    }

    /**
     * Returns true only when at least one row changed. An exception leaves result at -1, and zero
     * matching rows gives 0, so both of these come back as false. A null where clause updates
     * every row, which is how pauseDownloads uses it.
     */
    private boolean updateDownload(String where, String[] whereArgs, ContentValues contentValues) {

        int result = -1;

        try {

            SQLiteDatabase db = databaseHelper.getWritableDatabase();

            synchronized (this) {
                result =  db.update("Download", contentValues, where, whereArgs);
            }

        } catch ( Exception ex ) {
            LogUtils.logException(ex, LOG_LABEL);
        }

        return result > 0;
    }

    /**
     * A null or empty id returns false without touching the database. Only BYTES_SO_FAR_DOWNLOADED
     * is written, so all other columns keep their values.
     */
    boolean updateBytesSoFarDownloaded(String downloadId, long bytes) {

        if ( TextUtils.isEmpty(downloadId) ) {
            return false;
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put("BYTES_SO_FAR_DOWNLOADED", bytes);

        return updateDownload("DOWNLOAD_ID IS ? ", new String[]{downloadId}, contentValues);
    }

    /**
     * Returns -1 when the count query fails.
     */
    int getRunningDownloadCount() {
        // STATUS_RUNNING is also used by getRunningDownloads and getTotalBytesSoFarDownloaded, so change
        // all three together.
        return getDownloadCount("DOWNLOAD_STATUS IS ? ", new String[] { String.valueOf(DownloadManager.STATUS_RUNNING) } );
    }

    /**
     * Returns failed rows with the highest PRIORITY first, capped at count rows. The count is
     * passed as the LIMIT string, so 5 becomes "5".
     */
    Cursor getFailedDownloads(int count) {
        return getFailedDownloads("PRIORITY DESC",count);
    }

    private Cursor getFailedDownloads(String order, int count) {
        return getDownloadCursor(Download.FIELDS,"DOWNLOAD_STATUS IS ? ", new String[] {String.valueOf(DownloadManager.STATUS_FAILED)}, null,null, order,String.valueOf(count));
    }


    /**
     * Returns pending and paused rows with the highest priority first, capped at count rows.
     */
    Cursor getPendingDownloads(int count) {
        return getPendingDownloads("PRIORITY DESC",count);
    }

    private Cursor getPendingDownloads(String order,int count) {
        // Status set {STATUS_PENDING, STATUS_PAUSED} is repeated in getPendingDownloadCount and
        // getPendingDownloadContentSize, so keep all three in step.
        return getDownloadCursor(Download.FIELDS,"DOWNLOAD_STATUS IN (?,?) ",
                new String[] {
                        String.valueOf(DownloadManager.STATUS_PENDING),
                        String.valueOf(DownloadManager.STATUS_PAUSED) },
                null,
                null,
                order,
                String.valueOf(count));
    }

    /**
     * Counts pending and paused rows together, and returns -1 on error.
     */
    int getPendingDownloadCount() {
        return getDownloadCount("DOWNLOAD_STATUS IN (?,?)", new String[]  {
                String.valueOf(DownloadManager.STATUS_PENDING),
                String.valueOf(DownloadManager.STATUS_PAUSED)
        });
    }

    /**
     * The where text is appended directly after "WHERE", so it must be a non-empty condition; its
     * placeholders are bound from whereArgs. A result of -1 means no count row was read or the
     * query threw, which lets callers tell a failure apart from a real zero.
     */
    private int getDownloadCount(String where, String[] whereArgs) {

        Cursor cursor = null;

        try {

            SQLiteDatabase db = databaseHelper.getReadableDatabase();

            synchronized (this) {
                cursor = db.rawQuery("SELECT COUNT(*) AS COUNT FROM Download WHERE " + where, whereArgs);
            }

            // The result column is aliased as COUNT, so it is looked up by that name.
            return cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex("COUNT")) : -1;

        } catch ( Exception ex ) {
            LogUtils.logException(ex,  LOG_LABEL);
            return -1;
        } finally {

            if ( cursor != null ) {
                cursor.close();
            }

        }
    }

    /**
     * The whole method locks on the instance, which is the same monitor that the
     * synchronized(this) blocks elsewhere use. It returns true only when at least one row was
     * deleted. An exception leaves items at -1, so the method returns false.
     */
    private synchronized boolean deleteDownload(String where, String[] whereArgs) {

        int items = -1;

        try {

            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            items = db.delete("Download",where, whereArgs);

        } catch ( Exception ex ) {
            LogUtils.logException(ex,  LOG_LABEL);
        }

        return items > 0;
    }

    boolean deleteDownloadByDownloadId(String downloadId) {
        return deleteDownload("DOWNLOAD_ID IS ? ", new String[]{downloadId});
    }

    boolean deleteDownloadByForeignId(String foreignId) {
        return deleteDownload("FOREIGN_ID IS ? ", new String[]{ foreignId });
    }

    boolean deleteDownloadByServerPath(String serverPath) {
        return deleteDownload("SERVER_PATH IS ? ", new String[]{ serverPath });
    }

    /**
     * Counts every row whatever its status, and returns -1 on error.
     */
    int getQueueSize() {

        Cursor cursor = null;

        try {

            SQLiteDatabase db = databaseHelper.getReadableDatabase();

            synchronized (this) {
                cursor = db.rawQuery("SELECT COUNT(*) AS COUNT FROM Download", null);
            }

            return cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex("COUNT")) : -1;

        } catch ( Exception ex ) {
            LogUtils.logException(ex,  LOG_LABEL);
            return -1;
        } finally {

            if ( cursor != null ) {
                cursor.close();
            }

        }
    }

    /**
     * Returns the first row whose FILENAME matches, or null when nothing matches or an error
     * occurs.
     */
    Download getDownloadByFilename(String filename) {

        Cursor cursor = getDownloadCursor(Download.FIELDS,"FILENAME IS ?",new String[]{ filename });
        Download item = null;

        try {
            if (cursor != null && cursor.moveToFirst()) {
                item = new Download(cursor);
            }
        } catch (Exception ex) {
            LogUtils.logException(ex, LOG_LABEL);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return item;
    }


    /**
     * A where clause of "1" matches every row, and SQLiteDatabase.delete then reports how many
     * rows it removed. An exception returns 0, the same value as an empty table.
     */
    int deleteAll() {
        try {

            SQLiteDatabase db = databaseHelper.getWritableDatabase();

            synchronized (this) {
                return db.delete("Download","1", null);
            }


        } catch ( Exception ex ) {
            LogUtils.logException(ex,  LOG_LABEL);
            return 0;
        }
    }

    /**
     * Returns successful rows in no set order, and the caller closes the cursor.
     */
    Cursor getSuccessFulDownloads() {
        return getDownloadCursor(
                Download.FIELDS,
                "DOWNLOAD_STATUS IS ? ",
                new String[] { String.valueOf(DownloadManager.STATUS_SUCCESSFUL)}
        );
    }

    Cursor getRunningDownloads() {
        return getDownloadByStatus(DownloadManager.STATUS_RUNNING);
    }

    /**
     * Copies the running rows into a list in DOWNLOAD_ID order and closes the cursor in finally.
     * If building a Download fails partway, the rows read before the failure are still returned.
     */
    List<Download> getRunningDownloadsAsList() {

        List<Download> runningDownloads = new ArrayList<>();
        Cursor cursor =  getDownloadByStatus(DownloadManager.STATUS_RUNNING);

        try {

            if (cursor != null && cursor.moveToFirst()) {

                do {
                    runningDownloads.add(new Download(cursor));
                }while ( cursor.moveToNext());
            }

        } catch ( Exception ex ) {
            LogUtils.logException(ex,  LOG_LABEL);
        } finally {
            if ( cursor != null ) {
                cursor.close();
            }
        }

        return runningDownloads;
    }

    /**
     * Returns the first row whose FOREIGN_ID matches, or null when nothing matches or an error
     * occurs.
     */
    Download getDownloadByForeignId(String foreignId) {


        Cursor cursor = getDownloadCursor(Download.FIELDS,"FOREIGN_ID IS ?",new String[]{ foreignId });
        Download item = null;

        try {
            if (cursor != null && cursor.moveToFirst()) {
                item = new Download(cursor);
            }
        } catch (Exception ex) {
            LogUtils.logException(ex, LOG_LABEL);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return item;
    }


    /**
     * Returns rows whose status equals the given value, ordered by DOWNLOAD_ID ascending, with no
     * row limit.
     */
    Cursor getDownloadByStatus(int downloadStatus) {
        return getDownloadCursor(
                Download.FIELDS,
                "DOWNLOAD_STATUS IS ?",
                new String[]{
                        String.valueOf(downloadStatus)
                },null,
                null,
                "DOWNLOAD_ID ASC",
                null
                );
    }

    /**
     * Matches rows whose PRIORITY equals DownloadPriority.HIGH.value(), in no set order.
     */
    Cursor getHighPriorityFiles() {
        return getDownloadCursor(
                Download.FIELDS,
                "PRIORITY IS ? ",
                new String[]{
                        String.valueOf(DownloadPriority.HIGH.value())
                }
        );
    }


    /**
     * All cursor reads in this class go through here. If the query throws, the error is logged and
     * null is returned, so callers must check the result for null before reading it.
     */
    private Cursor getDownloadCursor(String[] fields,String where, String[] whereArgs, String groupBy, String having, String orderBy,String limitBy) {

        Cursor cursor = null;

        try {
            SQLiteDatabase db = databaseHelper.getReadableDatabase();
            synchronized (this) {
                cursor =  db.query(
                        "Download",
                        fields,
                        where,
                        whereArgs,
                        groupBy,
                        having,
                        orderBy,
                        limitBy
                );
            }

        } catch ( Exception ex ) {
            LogUtils.logException(ex, LOG_LABEL);
        }

        return cursor;
    }

    Cursor getDownloadCursor(String[] fields, String where, String[] whereArgs) {

        return getDownloadCursor(
                fields,
                where,
                whereArgs,
                null,null,null,null
        );

    }

    /**
     * Returns every field of every row, unfiltered and unordered.
     */
    Cursor getDownloadCursor() {
        return getDownloadCursor(
                Download.FIELDS,
                null,
                null
        );
    }

    /**
     * Adds up BYTES_SO_FAR_DOWNLOADED over running rows, giving live progress across the active
     * downloads, and returns -1 on error.
     */
    long getTotalBytesSoFarDownloaded() {

        Cursor cursor = null;

        try {

            SQLiteDatabase db = databaseHelper.getReadableDatabase();

            synchronized (this) {
                cursor = db.rawQuery("SELECT SUM(BYTES_SO_FAR_DOWNLOADED) AS TOTAL FROM Download WHERE DOWNLOAD_STATUS IS ? ",
                        new String[] {
                                String.valueOf(DownloadManager.STATUS_RUNNING)
                        }
                );
            }

            return cursor.moveToFirst() ? cursor.getLong(cursor.getColumnIndex("TOTAL")) : -1;

        } catch ( Exception ex ) {
            LogUtils.logException(ex, LOG_LABEL);
            return -1;
        } finally {

            if ( cursor != null ) {
                cursor.close();
            }

        }

    }

    /**
     * Adds up TOTAL_FILE_SIZE_BYTES over pending and paused rows, which is the same status set
     * that getPendingDownloads reads.
     */
    long getPendingDownloadContentSize() {

        Cursor cursor = null;

        try {

            SQLiteDatabase db = databaseHelper.getReadableDatabase();

            synchronized (this) {
                cursor = db.rawQuery("SELECT SUM(TOTAL_FILE_SIZE_BYTES) AS TOTAL FROM Download WHERE DOWNLOAD_STATUS IN (?,?) ",
                        new String[] {
                                String.valueOf(DownloadManager.STATUS_PENDING),
                                String.valueOf(DownloadManager.STATUS_PAUSED)
                        }
                );
                // The return happens while the lock is still held, and the finally block closes
                // the cursor after the lock is released.
                return cursor.moveToFirst() ? cursor.getLong(cursor.getColumnIndex("TOTAL")) : -1;
            }

        } catch ( Exception ex ) {
            LogUtils.logException(ex, LOG_LABEL);
            return -1;
        } finally {

            if ( cursor != null ) {
                cursor.close();
            }

        }

    }

    /**
     * The null where clause sets DOWNLOAD_STATUS to STATUS_PAUSED on every row, whatever its current status.
     * Because STATUS_PAUSED is in the status set read by getPendingDownloads, paused rows come back as
     * pending. Returns true if the table had any rows.
     */
    boolean pauseDownloads() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("DOWNLOAD_STATUS",DownloadManager.STATUS_PAUSED);
        // With a null where clause and null arguments, the private updateDownload applies the new
        // status to every row in the table.
        return updateDownload(null, null, contentValues);
    }

}
