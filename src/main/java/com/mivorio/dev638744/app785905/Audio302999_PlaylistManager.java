/*
 * Runs playlist work on an IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file and checks its age, EXPAND builds a new playlist from the current one plus
 * string-array resources, and SAVE writes the current playlist to a file. Results go out as
 * broadcasts, and a loaded or built playlist is kept in a static field that getCurrentPlaylist
 * exposes. Each status change is also written to private SharedPreferences, which the static
 * readStatus helpers read back. A CANCEL intent is caught in onStartCommand on the main thread,
 * where it sets a flag and cancels the running tasks before the worker checks them.
 */
package com.mivorio.dev638744.app785905;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev638744.app785905.Playlist.PlaylistBuilder;
import com.mivorio.dev638744.app785905.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio302999_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile; holds whichever load or save task ran last.
     */
    private volatile PlaylistLoader fileTask;
    private volatile PlaylistBuilder expandTask;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared, so once set, every later LOAD or EXPAND
     * handled by this service instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives the service instance; LOAD and EXPAND replace it on success, and
     * EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;

    public Audio302999_PlaylistManager() {
        super("Audio302999_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. Cancelled
     * reads leave the status unchanged; failed ones set ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;

        fileTask = new PlaylistLoader();
        if (fileTask != null) {
            try {
                // Taken before the read, so the age is measured from when loading started.
                long now = System.currentTimeMillis();

                fileTask.load(this, filename);
                if (!fileTask.isCancelled() && !fileTask.isFailed()) {
                    long age = now - fileTask.timestamp;
                    // A maxAge of zero or less means no limit, and a negative age (timestamp after
                    // now) counts as stale. With the default 86400000 ms, a timestamp 90000000 ms
                    // older than now gives STALE and a null result.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        result = fileTask.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (fileTask.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = c.getSharedPreferences("com.mivorio.dev638744.app785905.Audio302999.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end at ERROR_SAVING plus an
     * error broadcast; success returns early with SAVED and a PLAYLIST_SAVED broadcast carrying
     * the filename.
     */
    private void savePlaylist(Playlist p, String filename) {
        Intent i;

        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            fileTask = new PlaylistLoader(p);
            if (fileTask == null) {
                return;
            }
            try {
                fileTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                i = new Intent();
                i.setAction("com.mivorio.dev638744.app785905.Audio302999.PlaylistManager.broadcast.PLAYLIST_SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(i);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory status and persists its name with a synchronous commit, so the static
     * helpers see the new value once this returns.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev638744.app785905.Audio302999.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", value.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers must set the failure status first; a null filename
     * or id is left out of the intent.
     */
    private void broadcastError(String filename, String id) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev638744.app785905.Audio302999.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        i.putExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            i.putExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            i.putExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.PLAYLIST_ID", id);
        }

        sendBroadcast(i);
    }

    /**
     * These read the persisted status, not a live service, so they return the last value written
     * even when no intent is being handled.
     */
    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, a running file task is left alone; in other states a loading
        // or saving task is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (fileTask != null && (fileTask.isLoading() || fileTask.isSaving())) {
                fileTask.state = PlaylistLoader.PlaylistLoaderState.CANCELLED;
            }
        }
        // A builder still adding tracks or building is cancelled whatever the status.
        if (expandTask != null && (expandTask.isAddingTracks() || expandTask.isBuilding())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time, so LOAD, EXPAND and SAVE
        // on this instance never overlap.
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        Playlist p;

        if ("com.mivorio.dev638744.app785905.Audio302999.PlaylistManager.action.LOAD".equals(action)) {
            // Set first, so even an empty filename passes through LOADING before ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.FILENAME");
            // Defaults to 86400000 ms, which is 24 hours.
            long maxAge = intent.getLongExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            p = loadPlaylist(filename, maxAge);

            // Cancellation is checked before the result, so a playlist that did load is discarded
            // and CANCELLED_LOADING replaces whatever status loadPlaylist set.
            if (cancelled || (fileTask != null && fileTask.isCancelled())
                || (expandTask != null && expandTask.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Null covers stale, missing and failed reads; the STATUS extra tells receivers which
            // one loadPlaylist recorded.
            if (p == null) {
                Intent i = new Intent();
                i.setAction("com.mivorio.dev638744.app785905.Audio302999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.STATUS", status.name());
                i.putExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(i);
            } else {
                Intent i = new Intent();
                i.setAction("com.mivorio.dev638744.app785905.Audio302999.PlaylistManager.broadcast.PLAYLIST_LOADED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before the broadcast goes out, so a receiver calling getCurrentPlaylist
                // gets the new playlist.
                currentPlaylist = p;
                i.putExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(i);
            }

        } else if ("com.mivorio.dev638744.app785905.Audio302999.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // With no current playlist, EXPAND fails at once with ERROR_EXPANDING and an error
            // broadcast that has no id.
            Playlist template = currentPlaylist;
            if (template == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            int filesResId = intent.getIntExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.FILENAME");
            // Saving after the build happens only when SAVE_AFTER_EXPANDING is true and the
            // filename is not the empty string.
            boolean saveIt = !"".equals(filename)
                    && intent.getBooleanExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            p = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, template.id);
            } else {
                Resources r = getResources();
                if (r != null) {
                    // The builder starts from the template's id and name and copies four metadata
                    // fields; the four arrays are passed as files, titles, descriptions, then
                    // track types.
                    expandTask = new PlaylistBuilder(template.id, template.name);
                    if (expandTask != null) {
                        expandTask.description = template.description;
                        expandTask.subtitle = template.subtitle;
                        expandTask.author = template.author;
                        expandTask.imageUrl = template.imageUrl;
                        p = expandTask.addTracks(r.getStringArray(filesResId), r.getStringArray(titlesResId),
                                r.getStringArray(descriptionsResId), r.getStringArray(trackTypesResId)).build();
                    }
                }
            }

            // A cancel flag set before the build was reported above.
            if (!cancelled && expandTask != null && expandTask.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, template.id);
            } else if (p != null) {
                setStatus(PlaylistStatus.EXPANDED);
                Intent i = new Intent();
                i.setAction("com.mivorio.dev638744.app785905.Audio302999.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = p;
                i.putExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.PLAYLIST_ID", p.id);
                sendBroadcast(i);
                if (saveIt) {
                    savePlaylist(p, filename);
                }
            } else if (!cancelled) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, template.id);
            }

        } else if ("com.mivorio.dev638744.app785905.Audio302999.PlaylistManager.action.SAVE".equals(action)) {
            // SAVING is set here and again inside savePlaylist; a null current playlist ends in
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            p = currentPlaylist;
            String filename = intent.getStringExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.FILENAME");
            savePlaylist(p, filename);

        } else if ("com.mivorio.dev638744.app785905.Audio302999.PlaylistManager.action.CANCEL".equals(action)) {
            // Actual cancellation happens in onStartCommand()
            // onHandleIntent just needs to exit
        }
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        if (i != null) {
            String action = i.getAction();
            // Runs on the main thread as each intent arrives, before it is queued for the worker,
            // so a CANCEL takes effect while an earlier intent is still being handled.
            if ("com.mivorio.dev638744.app785905.Audio302999.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                
                // Marking the loader CANCELLED and cancelling the builder lets the worker's checks
                // after load and build see the cancellation.
                if (fileTask != null) {
                    fileTask.state = PlaylistLoader.PlaylistLoaderState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }

                stopSelf();
            }
        }
        // The CANCEL intent is still passed to super and queued; onHandleIntent then does nothing
        // with it.
        return super.onStartCommand(i, flags, startId);
    }
}
