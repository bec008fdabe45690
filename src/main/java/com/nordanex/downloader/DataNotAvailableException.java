/*
 * Unchecked exception for when bandwidth is unavailable; package code builds it with a fixed
 * message.
 */
package com.nordanex.downloader;

public class DataNotAvailableException extends IllegalStateException
{
    DataNotAvailableException()
    {
        this("bandwidth not available");
    }

    private DataNotAvailableException(String message)
    {
        super(message);
    }
}
