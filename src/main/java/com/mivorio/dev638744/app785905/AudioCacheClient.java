package com.mivorio.dev638744.app785905;

import com.mivorio.dev638744.app785905.CacheItem.CacheState;

/** What the audio cache offers its users, keyed by the remote URL of each track. */
public interface AudioCacheClient {

    /** Told of every status change; fileName is the item's URL. */
    interface StatusListener {
        void onStatusChange(String fileName, CacheState status);
    }

    void setStatusListener(StatusListener listener);

    void setFilePath(String url, String filePath);

    void setCached(String url, boolean cached);

    void setSeekPosition(String url, int seekMsec);

    void setStatus(String url, CacheState status);

    void setSeekPositionAndStatus(String url, int seekMsec, CacheState status);

    /** The folder the downloaded files go to. */
    String getCachePath();

    boolean hasItem(String url);

    boolean isCached(String url);

    CacheState getStatus(String url);

    String getFilePath(String url);

    /** A new file path under getCachePath() for the URL's download. */
    String createFilePath(String url);

    CacheItem getItem(String url);

    /** The URL whose file is at filePath, or "". */
    String getUrlForPath(String filePath);
}
