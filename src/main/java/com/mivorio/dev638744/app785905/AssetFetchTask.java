/*
 * Reads a bundled asset's tags by pointing a MediaMetadataRetriever at the descriptor's byte
 * range, then hands the retriever to FileTrackInfoTask.readTags.
 */
package com.mivorio.dev638744.app785905;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of a bundled asset, then closes it. */
public class AssetFetchTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetFetchTask(TaskListener listener) {
        super(listener);
    }

    @Override
    protected Object fetch(AssetFileDescriptor file) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return FileTrackInfoTask.readTags(retriever);
        } finally {
            retriever.release();
            file.close();
        }
    }
}
