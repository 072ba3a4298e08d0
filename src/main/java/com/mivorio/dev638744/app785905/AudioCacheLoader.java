package com.mivorio.dev638744.app785905;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * Reads the audio cache map from the app's file FILENAME and broadcasts it with LOADED (an empty
 * map when there is no such file yet), or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra("com.mivorio.dev638744.app785905.extra.FILENAME");
        Intent reply = new Intent("com.mivorio.dev638744.app785905.AudioCacheLoader.broadcast.LOADED")
                .putExtra("com.mivorio.dev638744.app785905.extra.FILENAME", name);
        AudioCacheMap map = new AudioCacheMap();
        try {
            ObjectInputStream in = new ObjectInputStream(openFileInput(name));
            map = new AudioCacheMap((HashMap<String, CacheItem>) in.readObject());
            in.close();
        } catch (FileNotFoundException e) {
            // nothing saved under this name yet
        } catch (Exception e) {
            reply.setAction("com.mivorio.dev638744.app785905.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(reply.putExtra("com.mivorio.dev638744.app785905.extra.AUDIO_CACHE", map));
    }
}
