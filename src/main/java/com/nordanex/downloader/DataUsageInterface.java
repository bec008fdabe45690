/*
 * Contract for tracking bytes used against a byte limit; the add methods return the updated total,
 * and a separate check reports whether the limit is exceeded.
 */
package com.nordanex.downloader;

public interface DataUsageInterface
{
    long getDataUsedBytes();
    void setDataUsedBytes(long currDataUsedBytes);
    void setDataLimitBytes(long dataLimitBytes);
    long getDataLimitBytes();
    long addAndGetDataUsedBytes(long dataUsedBytes);
    long addAndGetDataLimitBytes(long additionalQuotaBytes);
    boolean isDataLimitExceeded();
}
