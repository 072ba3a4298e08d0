/*
 * Opens a track's file or URL with MediaMetadataRetriever during the task's fetch and turns its
 * artist, album and year tags into a TrackInfo.
 */
package com.mivorio.dev638744.app785905;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track's file, by path or URL. */
public class FileTrackInfoTask extends TrackInfoTask<String> {

    public FileTrackInfoTask(TaskListener listener) {
        super(listener);
    }

    @Override
    protected Object fetch(String url) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            return readTags(retriever);
        } finally {
            // Released in finally, so the retriever's native resources are freed even when
            // setDataSource or reading the tags throws.
            retriever.release();
        }
    }

    /**
     * Static and takes any retriever that already has a data source. A field is null when the file
     * lacks that tag.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }
}
