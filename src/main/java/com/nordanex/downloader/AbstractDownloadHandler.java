package com.nordanex.downloader;

import android.content.Context;
import android.content.res.Resources;

/**
 * This is the abstract class which is implemented for performing the different operations on the downloaded files depending on the types
 * for e.g.
 * It can be the used to install the APK if the download is Application download
 * It can be used to just move the file from one location to another if the download is File
 */
public abstract class AbstractDownloadHandler {

    /*
        This label is used for logging purpose
     */
    public static final String LOG_LABEL = "download.AbstractDownloadHandler";

    /**
     * Static, so a subclass field of the same name hides this one instead of overriding it;
     * reading it through AbstractDownloadHandler always gives "none".
     */
    public static final String DOWNLOAD_TYPE = "none";

    /* This is the application/activity context which will be injected by the subclass */
    protected Context context;

    protected DownloadHandlerRegister handlerRegister;

    protected Resources res;

    /**
     * The context must be non-null, because its resources are fetched at once. Every handler
     * shares the one register instance.
     */
    public AbstractDownloadHandler(Context context) {
        this.context = context;
        this.res = context.getResources();
        handlerRegister = DownloadHandlerRegister.getInstance();
    }

    /**
     * This method is implemented by the subclass to handle the different operations depending on the type / group of download
     * for e.g.
     * if the file is APPLICATION then, it is downloaded to the cache directory and then this method can be used to install the application
     * once the download is complete
     * @param download : This is the Download POJO which contains information about the download
     */
    public abstract void handleDownload(Download download);

}
