/*
 * Receives a download's progress as a whole percentage from DownloaderTask's updates.
 */
package com.nordanex.downloader;

public interface ProgressUpdateInterface
{
    void progressUpdate(int progress);
}
