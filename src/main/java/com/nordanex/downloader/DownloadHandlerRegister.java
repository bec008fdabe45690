package com.nordanex.downloader;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is the main register for all the download handlers, each slotted in under a tag depending on the download use case
 */
public class DownloadHandlerRegister {

    /**
     * A <code>Map</code> that contains the <code>AbstractDownloadHandler</code> mapped to a string key
     */
    private final Map<String, AbstractDownloadHandler> handlerMap;

    /**
     * This label is used for logging purpose
     */
    private final static String LOG_LABEL = "download.DownloadHandlerRegister";

    /**
     * Singleton instance
     */
    private static DownloadHandlerRegister singleton;

    /**
     * Built on the first call; every later call returns the same instance, so all handlers and the
     * manager share one map.
     */
    public static DownloadHandlerRegister getInstance() {
        if (singleton == null) {
            singleton = new DownloadHandlerRegister();
        }
        return singleton;
    }

    private DownloadHandlerRegister() {
        handlerMap = new HashMap<>();
    }


    /**
     * It is used to slot in a download handler in the registry
     * @param tagLabel the tag used to index the download handler
     * @param handler the download handler
     * @return true if it could register the handler
     * false otherwise
     */
    public boolean registerHandler(String tagLabel, AbstractDownloadHandler handler) {
       /* If the slot is already filled in
          Return false
        */
        if (handlerMap.containsKey(tagLabel)) {
            // The first registration wins: a second handler for a filled tag is not stored, and
            // the existing one stays.
            return false;
        }

        handlerMap.put(tagLabel, handler);
        return true;
    }

    /**
     * It is used to unregister a particular handler
     * @param tagLabel the tag used to slot in the download handler
     * @return true if it could unregister the handler
     *         false otherwise
     */
    public boolean unregisterHandler(String tagLabel) {
    /*If the tag doesn't exists in the first place then return false*/
        if (!handlerMap.containsKey(tagLabel)) {
            // A tag that was never registered gives false and leaves the map unchanged.
            return false;
        }

        handlerMap.remove(tagLabel);
        return true;
    }

    /**
     * It is used to retrieve the handler corresponding to a particular tag
     * @param tagLabel the tag used to search the handler
     * @return a DownloadHandler object for that particular Tag, or the "dummy" handler if the tag is unknown
     */
    public AbstractDownloadHandler getHandler(String tagLabel) {
        // Unknown tags fall back to the handler registered under "dummy". If nothing was
        // registered under that tag, the result is null, so callers must handle null.
        if (!handlerMap.containsKey(tagLabel)) {
            return handlerMap.get("dummy");
        }

        return handlerMap.get(tagLabel);
    }
}
