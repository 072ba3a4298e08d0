/*
 * Writes the items of the cache map from the intent into the app-private file named by FILENAME
 * with Java serialization. It then broadcasts an action ending in SAVED, or in ERROR when writing
 * throws an IOException. The broadcast carries the file name, so a listener can tell which save
 * finished.
 */
package com.mivorio.dev638744.app785905;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/** Writes the audio cache map to the app's file FILENAME and broadcasts SAVED or ERROR. */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra("com.mivorio.dev638744.app785905.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.mivorio.dev638744.app785905.extra.AUDIO_CACHE");
        String result = "SAVED";
        try {
            ObjectOutputStream out = new ObjectOutputStream(openFileOutput(name, MODE_PRIVATE));
            // Locks the map that AudioCacheMap's synchronized methods lock, so no setter changes
            // items while they are written.
            synchronized (map) {
                out.writeObject(map.items);
            }
            out.close();
        } catch (IOException e) {
            result = "ERROR";
        }
        // The result becomes the action's suffix, e.g. "…AudioCacheSaver.broadcast.ERROR".
        sendBroadcast(new Intent("com.mivorio.dev638744.app785905.AudioCacheSaver.broadcast." + result)
                .putExtra("com.mivorio.dev638744.app785905.extra.FILENAME", name));
    }
}
