/*
 * Download requests run one at a time, in arrival order, on the IntentService's worker thread.
 * onStartCommand runs on the main thread as each intent arrives, so a CANCEL takes effect while a
 * download is still reading instead of waiting its turn in the queue. The volatile cancelled field
 * carries that signal between the two threads. A download ends by broadcasting DOWNLOADED,
 * CANCELLED or ERROR.
 */
package com.mivorio.dev638744.app785905;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, broadcasting DOWNLOADING, then DOWNLOADED,
 * CANCELLED or ERROR. A response whose type is in UNACCEPTABLE_MIME_TYPES is refused. The CANCEL
 * action stops the running download of its URL.
 */
public class FileDownloader extends IntentService {

    private static final String PKG = "com.mivorio.dev638744.app785905";

    /** The URL whose download was cancelled; set on arrival of CANCEL, not in queue order. */
    private volatile String cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before the intent is queued, so the cancel flag is set even while an earlier
        // download is still reading. The CANCEL intent itself is still queued, and onHandleIntent
        // later skips it because it has an action.
        if ((PKG + ".FileDownloader.action.CANCEL").equals(intent.getAction())) {
            cancelled = intent.getStringExtra(PKG + ".extra.FROM_URI");
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent.getAction() != null) {
            return; // a CANCEL, already applied
        }
        String from = intent.getStringExtra(PKG + ".extra.FROM_URI");
        String to = intent.getStringExtra(PKG + ".extra.TO_PATH");
        // Clears a cancel left over from an earlier download, so only a CANCEL that arrives while
        // this download runs can stop it.
        cancelled = null;
        // The success reply is built up front and replaced on cancel or error. AUTOPLAY is passed
        // through and defaults to false.
        Intent reply = new Intent(PKG + ".FileDownloader.broadcast.DOWNLOADED").putExtra(PKG + ".extra.FROM_URI", from)
                .putExtra(PKG + ".extra.TO_PATH", to)
                .putExtra(PKG + ".extra.AUTOPLAY", intent.getBooleanExtra(PKG + ".extra.AUTOPLAY", false));
        try {
            URLConnection connection = new URL(from).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(PKG + ".extra.ACCEPT_HEADER"));
            InputStream in = connection.getInputStream();
            // Keeps only the media type: "audio/mpeg; charset=x" gives "audio/mpeg". A missing
            // header gives the string "null" through String.valueOf.
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
            ArrayList<String> refused = intent.getStringArrayListExtra(PKG + ".extra.UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(type)) {
                in.close();
                // This is caught below, so a refused type ends as ERROR with this message, and
                // DOWNLOADING is never broadcast for it.
                throw new IOException("Refused content type " + type);
            }
            sendBroadcast(new Intent(PKG + ".FileDownloader.broadcast.DOWNLOADING").putExtra(PKG + ".extra.FROM_URI", from)
                    .putExtra(PKG + ".extra.TO_PATH", to));
            OutputStream out = new FileOutputStream(to);
            byte[] buffer = new byte[8192];
            // The cancel check runs before each read, so a cancel stops the copy within one 8 KB
            // buffer. The loop also ends when read returns -1 at end of stream.
            for (int n; !from.equals(cancelled) && (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            out.close();
            in.close();
            // A cancelled download's partial file is removed, and the reply becomes CANCELLED,
            // which carries only FROM_URI.
            if (from.equals(cancelled)) {
                new File(to).delete();
                reply = new Intent(PKG + ".FileDownloader.broadcast.CANCELLED").putExtra(PKG + ".extra.FROM_URI", from);
            }
        } catch (IOException e) {
            // Any I/O failure, including a refused type, removes whatever was already written to
            // TO_PATH.
            new File(to).delete();
            reply = new Intent(PKG + ".FileDownloader.broadcast.ERROR").putExtra(PKG + ".extra.FROM_URI", from)
                    .putExtra(PKG + ".extra.ERROR_MESSAGE", e.getMessage());
        }
        sendBroadcast(reply);
    }
}
