/*
 * Keeps one CacheItem of download state per remote URL, and is saved and reloaded by
 * AudioCacheSaver and AudioCacheLoader, which serialize the items map itself. Setters go through
 * entry, which adds an unknown URL. Getters go through getItem, which answers an unknown URL with
 * CacheItem.empty() and adds nothing. Every method that touches items locks this object, and
 * AudioCacheSaver takes the same lock while it writes the map.
 */
package com.mivorio.dev638744.app785905;

import android.os.Parcel;
import android.os.Parcelable;

import com.mivorio.dev638744.app785905.CacheItem.CacheState;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache itself: one CacheItem per URL, safe to use from any thread. A setter creates
 * the entry of an unknown URL. The listener is not parcelled.
 */
public class AudioCacheMap implements AudioCacheClient, Parcelable {

    /**
     * One shared instance with no entries, handed out wherever a map is needed before a real one
     * is loaded.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Package-private so that AudioCacheSaver can serialize the map directly, holding this
     * object's lock.
     */
    final HashMap<String, CacheItem> items;
    private StatusListener listener;

    public AudioCacheMap() {
        this(new HashMap<String, CacheItem>());
    }

    AudioCacheMap(HashMap<String, CacheItem> items) {
        this.items = items;
    }

    /**
     * Only called from synchronized setters. For example, setSeekPosition("u", 5000) on an unknown
     * "u" adds a new CacheItem with that position, after which hasItem("u") is true.
     */
    private CacheItem entry(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    @Override
    public synchronized void setStatusListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setFilePath(String url, String filePath) {
        entry(url).filePath = filePath;
    }

    @Override
    public synchronized void setCached(String url, boolean cached) {
        entry(url).cached = cached;
    }

    @Override
    public synchronized void setSeekPosition(String url, int seekMsec) {
        entry(url).seekPosition = seekMsec;
    }

    @Override
    public synchronized void setStatus(String url, CacheState status) {
        entry(url).state = status;
        // The listener runs on the calling thread while this map's lock is held.
        if (listener != null) {
            listener.onStatusChange(url, status);
        }
    }

    @Override
    public synchronized void setSeekPositionAndStatus(String url, int seekMsec, CacheState status) {
        // Both calls run under the one lock already held, so no other thread can see the new
        // position without the new status.
        setSeekPosition(url, seekMsec);
        setStatus(url, status);
    }

    @Override
    public String getCachePath() {
        // Not synchronized, since it reads no entries; it needs IntentHelper.appContext to be set
        // already.
        return new File(IntentHelper.appContext.getCacheDir(), "audio").getPath();
    }

    @Override
    public synchronized boolean hasItem(String url) {
        return items.containsKey(url);
    }

    @Override
    public synchronized boolean isCached(String url) {
        return getItem(url).cached;
    }

    @Override
    public synchronized CacheState getStatus(String url) {
        return getItem(url).state;
    }

    @Override
    public synchronized String getFilePath(String url) {
        return getItem(url).filePath;
    }

    @Override
    public String createFilePath(String url) {
        // A random UUID name gives a new path on each call, so two downloads of one URL never
        // share a file. Only the path is built; no file is created.
        return new File(getCachePath(), UUID.randomUUID().toString()).getPath();
    }

    @Override
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // An unknown URL gets a placeholder and is not added, so hasItem stays false.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized String getUrlForPath(String filePath) {
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            // Walks every entry and returns the first match in HashMap order; URLs never set get
            // "".
            if (e.getValue().filePath.equals(filePath)) {
                return e.getKey();
            }
        }
        return "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // Only the items map is written; CREATOR reads it back into a new map with no listener.
        dest.writeSerializable(items);
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        @SuppressWarnings("unchecked")
        public AudioCacheMap createFromParcel(Parcel in) {
            return new AudioCacheMap((HashMap<String, CacheItem>) in.readSerializable());
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
