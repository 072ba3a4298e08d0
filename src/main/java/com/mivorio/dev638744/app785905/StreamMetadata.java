package com.mivorio.dev638744.app785905;

/**
 * A live stream's figures from its SHOUTcast status page (/7.html), whose seven values are:
 * current listeners, status, peak listeners, max listeners, unique listeners, bitrate, song title.
 */
public class StreamMetadata {

    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int currentListeners;
    /** 0 when the stream is offline. */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /** The one "no metadata" value; callers compare with it by reference. */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** Reads the page's seven comma-separated values (the song title may hold commas itself). */
    public static StreamMetadata parse(String page) {
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        StreamMetadata metadata = new StreamMetadata();
        metadata.currentListeners = Integer.parseInt(values[0].trim());
        metadata.status = Integer.parseInt(values[1].trim());
        metadata.peakListeners = Integer.parseInt(values[2].trim());
        metadata.maxListeners = Integer.parseInt(values[3].trim());
        metadata.uniqueListeners = Integer.parseInt(values[4].trim());
        metadata.bitrate = Integer.parseInt(values[5].trim());
        metadata.songTitle = values[6];
        return metadata;
    }

    /** The song now playing; "" when unknown. */
    public String getDisplayText() {
        return songTitle;
    }
}
