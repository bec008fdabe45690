/*
 * Each constant holds the integer that the queue handler compares with a download's stored
 * priority.
 */
package com.nordanex.downloader;

public enum DownloadPriority {

    HIGH(3), MEDIUM(2), LOW(1);

    private final int value;

    private DownloadPriority(int value)
    {
        this.value = value;
    }

    public int value() {

        return value;
    }

}
