/*
 * Supplies a list of DownloadWindowHours entries, the type DownloadUtils checks.
 */
package com.nordanex.downloader;

import java.util.ArrayList;

public interface DownloadWindowHoursInterface {
    ArrayList<DownloadWindowHours> getDownloadWindowHours();
}
