/*
 * Public names for the download columns, matching the column strings Download uses, so code
 * outside the package can read download values without reaching the package-private Download
 * class. BYTES_DOWNLOADED_NOW has no matching column in Download's CREATE_TABLE. It names a value
 * carried alongside the stored columns rather than one read from the table.
 */
package com.nordanex.downloader;

public class DownloadContract
{
    // DOWNLOAD_ID
    public static final String DOWNLOAD_ID = "DOWNLOAD_ID";

    // FILENAME
    public static final String FILENAME = "FILENAME";

    // TYPE
    public static final String TYPE = "TYPE";

    // SERVER_PATH
    public static final String SERVER_PATH = "SERVER_PATH";

    // LOCAL_PATH (DIRECTORY)
    public static final String LOCAL_PATH = "LOCAL_PATH";

    // DOWNLOAD_STATUS
    public static final String DOWNLOAD_STATUS = "DOWNLOAD_STATUS";

    // BYTES_SO_FAR_DOWNLOADED
    public static final String BYTES_SO_FAR_DOWNLOADED = "BYTES_SO_FAR_DOWNLOADED";

    // CONTENT_SIZE_BYTES
    public static final String CONTENT_SIZE_BYTES = "CONTENT_SIZE_BYTES";

    // TOTAL_FILE_SIZE_BYTES
    public static final String TOTAL_FILE_SIZE_BYTES = "TOTAL_FILE_SIZE_BYTES";

    // RETRIES
    public static final String RETRIES = "RETRIES";

    // STARTED_DATETIME
    public static final String STARTED_DATETIME = "STARTED_DATETIME";

    // COMPLETED_DATETIME
    public static final String COMPLETED_DATETIME = "COMPLETED_DATETIME";

    // PRIORITY
    public static final String PRIORITY = "PRIORITY";

    // FOREIGN_ID
    public static final String FOREIGN_ID = "FOREIGN_ID";

    // BYTES_DOWNLOADED_NOW
    public static final String BYTES_DOWNLOADED_NOW = "BYTES_DOWNLOADED_NOW";
}
