/*
 * Runs each intent on the IntentService worker thread: it opens the item's source, picks the
 * shared folder for the ringtone type, adds a MediaStore row, copies the bytes in and makes that
 * row the default. Any IOException turns the broadcast action into ERROR, and the broadcast goes
 * to this package only.
 */
package com.mivorio.dev638744.app785905;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes an audio item's sound the device's ringtone, notification or alarm sound: copies it (a
 * bundled asset or a remote file) into the shared folder of that kind through the MediaStore and
 * sets it as the default, then broadcasts RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Every extra key and broadcast action is this prefix plus a suffix, so a receiver must match
     * the full string.
     */
    static final String PREFIX = "com.mivorio.dev638744.app785905.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as success and only the catch below changes it, so one broadcast is sent either
        // way.
        String action = RINGTONE_SET;
        try {
            InputStream in;
            // A folder "x" and url "a.wav" open the asset "x/a.wav"; a null or empty folder opens
            // the url alone.
            if (item.isAsset()) {
                in = getAssets().open(folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url);
            } else {
                in = new URL(item.url).openStream();
            }
            String kind = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The url's last segment names the stored file and feeds the MIME guess, which is null
            // for an unknown extension.
            String name = Uri.parse(item.url).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // Exactly one flag is true for each of the three handled types; any other type sets
            // none of them yet still goes to the ringtones folder.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri;
            OutputStream out;
            // From Android 10 the row is inserted first, with a relative path, and the output
            // stream comes from that row's URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, kind);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = getContentResolver().openOutputStream(uri);
            } else {
                // Before Android 10 the file is written at its public path, which the DATA column
                // records; mkdirs creates the folder on first use.
                File file = new File(Environment.getExternalStoragePublicDirectory(kind), name);
                file.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, file.getPath());
                out = new FileOutputStream(file);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            // copy closes the input itself; this finally closes the output even when copying
            // fails.
            try {
                StreamUtils.copy(in, out);
            } finally {
                out.close();
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException e) {
            e.printStackTrace();
            action = ERROR;
        }
        sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName()));
    }
}
