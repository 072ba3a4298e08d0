package com.mivorio.dev638744.app785905;

import java.io.Serializable;

/** One entry of the audio cache: the local file of a URL and what is happening to it. */
public class CacheItem implements Serializable {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String filePath = "";
    public boolean cached;
    public int seekPosition;
    public CacheState state = CacheState.NONE;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
