/*
 * Holds one process-wide SQLite helper for the download library's database, which holds the
 * Download and DownloadStatistics tables. create() must run before instance(), which otherwise
 * throws. Both schema callbacks drop and rebuild both tables. truncateAllTable() empties them
 * while keeping the schema.
 */
package com.nordanex.downloader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.nordanex.utilslib.logging.LogUtils;

/**
 * Singleton class, one per process
 * database version change only triggers onUpgrade method. You need to increment DATABASE_VERSION
 * during and upgrade of any table already in your database.
 */
final class DatabaseHelper extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "yntDownloadDB";

    private static final int DATABASE_VERSION = 7;

    private static final String LOG_LABEL = "database.DatabaseHelper";

    private static volatile DatabaseHelper singleton;

    private DatabaseHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    static DatabaseHelper create(Context context)
    {
        // Double-checked locking: the volatile field makes a helper built by one thread fully
        // visible to others, and the lock ensures only one is ever built.
        if(null == singleton){
            synchronized(DatabaseHelper.class){
                // Double check
                if(null == singleton) {
                    // The application context lives for the whole process, so the singleton does
                    // not keep an activity or service context alive.
                    singleton = new DatabaseHelper(context.getApplicationContext());
                }
            }
        }
        return singleton;
    }

    static DatabaseHelper instance(){
        // The lock and recheck only make a late create() on another thread visible; they never
        // build anything here.
        if(null == singleton){
            synchronized(DatabaseHelper.class){
                // Double check
                if(null == singleton) {
                    throw new IllegalStateException("You need to call create() at least once to create the singleton");
                }
            }
        }
        return singleton;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Dropping first lets onCreate rebuild cleanly even if a table is already present.
        db.execSQL("DROP TABLE IF EXISTS " + Download.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + DownloadStatistics.TABLE_NAME);

        db.execSQL(Download.CREATE_TABLE);
        db.execSQL(DownloadStatistics.CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Any version change discards every stored download and statistics row rather than
        // migrating them.
        db.execSQL("DROP TABLE IF EXISTS " + Download.TABLE_NAME);
        db.execSQL("DROP TaBLE IF EXISTS " + DownloadStatistics.TABLE_NAME);

        db.execSQL(Download.CREATE_TABLE);
        db.execSQL(DownloadStatistics.CREATE_TABLE);
    }

    /**
     * Synchronized so two truncations on this helper do not interleave. It returns false if any
     * statement throws, and a table emptied before that point stays empty. VACUUM rebuilds the
     * file to give back the space the deletes freed.
     */
    synchronized boolean truncateAllTable()
    {
        Log.w(DownloadUtils.TAG, LOG_LABEL + " :: " + "Truncating all the tables in the database of " +
                "Download Library");
        boolean success = false;
        SQLiteDatabase db = getWritableDatabase();

        try
        {
            db.execSQL("DELETE FROM " + Download.TABLE_NAME);
            db.execSQL("DELETE FROM " + DownloadStatistics.TABLE_NAME);
            db.execSQL("VACUUM");
            success = true;
        }
        catch(Exception e){
            LogUtils.logException(e, LOG_LABEL);
        }

        return success;
    }
}
