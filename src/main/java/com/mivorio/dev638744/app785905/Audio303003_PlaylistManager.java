/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a broadcast. Every step writes a PlaylistStatus name to private
 * SharedPreferences, so other components can poll progress through readStatus and the is… helpers.
 * The static currentPlaylist is the hand-off point: a successful load or expand stores the result
 * there, and later expand or save requests work on it. Cancel intents are caught in onStartCommand
 * on the main thread, which sets flags that the worker thread checks after each long step.
 */
package com.mivorio.dev638744.app785905;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio303003_PlaylistManager extends IntentService {

    /**
     * Intent actions this service accepts; the CANCEL action is acted on in onStartCommand, not in
     * onHandleIntent.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev638744.app785905.Audio303003.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev638744.app785905.Audio303003.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.mivorio.dev638744.app785905.Audio303003.PlaylistManager.action.CANCEL";
    public static final String ACTION_SAVE = "com.mivorio.dev638744.app785905.Audio303003.PlaylistManager.action.SAVE";

    /**
     * Actions of the outgoing broadcasts, all sent with CATEGORY_DEFAULT so receivers must match
     * that category.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev638744.app785905.Audio303003.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev638744.app785905.Audio303003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev638744.app785905.Audio303003.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev638744.app785905.Audio303003.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev638744.app785905.Audio303003.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys read from incoming intents and written to outgoing broadcasts; EXTRA_STATUS
     * carries a PlaylistStatus name.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev638744.app785905.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.mivorio.dev638744.app785905.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev638744.app785905.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev638744.app785905.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev638744.app785905.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev638744.app785905.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev638744.app785905.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev638744.app785905.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev638744.app785905.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file and key for the persisted status, which outlives this service instance.
     */
    public static final String PREFS_NAME = "com.mivorio.dev638744.app785905.Audio303003.PlaylistManager";
    public static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it is shared by every instance in the process; EXPAND and SAVE fail with an error
     * status while it is null.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy write or read these fields on the main thread
     * while onHandleIntent runs on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * The name given to super is used for the worker thread.
     */
    public Audio303003_PlaylistManager() {
        super("Audio303003_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when it loaded and is within the age limit; otherwise null, with
     * status set to STALE, NOT_FOUND or ERROR_LOADING. The current time is taken before the load,
     * so time spent loading does not count toward the age.
     */
    private Playlist loadPlaylist(String filename, long expiry) {
        Playlist playlist = null;

        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                long now = System.currentTimeMillis();
                store.load(this, filename);
                // If the loader was cancelled, status is left as the caller set it; if it failed,
                // status is ERROR_LOADING. Either way null is returned.
                if (!(store.isCancelled() || store.isFailed())) {
                    // Example: a file saved 1000 ms before now, with the default expiry of
                    // 86400000 ms, gives age 1000 and is FRESH; a timestamp later than now gives a
                    // negative age and is STALE.
                    long age = now - store.timestamp;

                    // If expiry is not set, or the cached version is valid (age not negative and within Time To Live)
                    if (expiry <= 0 || (age >= 0 && age <= expiry)) {
                        playlist = store.buildPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    } else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                } else if (store.isFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing was stored yet; a stored value must be a PlaylistStatus
     * constant name, which updateStatus guarantees by writing name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reports ERROR_SAVING with an error broadcast for a null playlist or a null or empty
     * filename; on success sets SAVED and sends PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        updateStatus(PlaylistStatus.SAVING);
        store = new Playlist.PlaylistLoader(playlist);
        if (store == null) {
            return;
        }

        try {
            store.save(this, filename);

            updateStatus(PlaylistStatus.SAVED);

            Intent savedIntent = new Intent();
            savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(savedIntent);
            // Returning here skips the error tail, which is reached only when save throws
            // IOException.
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory status and persists it with commit(), which writes synchronously so a
     * readStatus right after sees the new value.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field as EXTRA_STATUS, so callers must call updateStatus before
     * this; filename and playlistId are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(errorIntent);
    }

    /**
     * These read the persisted status rather than the field, so they work from any component with
     * a context, even when no service instance is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone while the status is SAVING, so a save in progress
        // is not marked cancelled when the service is destroyed.
        if (this.status != PlaylistStatus.SAVING && store != null && (store.isLoading() || store.isSaving())) {
            store.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
        }
        if (expander != null && (expander.isAddingTracks() || expander.isBuilding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Each branch sets a status first and ends with a broadcast describing the outcome.
        Playlist playlist = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is 86400000 ms, which is 24 hours; a value of zero or
                // below disables the age check in loadPlaylist.
                long expiry = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, expiry);
                    // The expander check also catches a builder cancelled by an earlier expand
                    // request in this same service instance.
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast so receivers can fetch
                            // it through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Carries the status left by loadPlaylist (for example STALE or NOT_FOUND)
                        // so receivers can tell why nothing was loaded.
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedIntent.putExtra(EXTRA_STATUS, status.name());
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(loadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                playlist = currentPlaylist;
                if (playlist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // The id is captured here because playlist may be set to null below, and the
                    // error broadcasts still need to name it.
                    String playlistId = playlist.id;
                    // Each of these ids must name a string-array resource; the four arrays are
                    // passed together to addTracks.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving after expanding; a null filename leaves
                    // the extra in effect, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfter = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                    } else if (playlist != null) {
                        Resources resources = getResources();

                        if (resources == null) {
                            playlist = null;
                        } else {
                            // The builder copies id, name and the other metadata from the current
                            // playlist, adds the resource tracks, and build() returns a new
                            // playlist that replaces the current one below.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (expander == null) {
                                playlist = null;
                            } else {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.subtitle = playlist.subtitle;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked first so a cancel arriving during addTracks or build wins over a
                    // built playlist. A cancel flag set before the build was reported above.
                    if (!cancelled && expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // On success the status goes to EXPANDED; when saveAfter is set,
                        // savePlaylist then moves it on to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        updateStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(loadedIntent);
                        }

                        if (saveAfter) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here before savePlaylist validates its arguments, which may
                // replace it with ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing - cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel can reach
     * the loader and builder that the worker thread is using right now. The cancelled flag stays
     * set for the rest of this instance, and the cancel intent is still passed to super, where
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (store != null) {
                store.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();

        }
        return super.onStartCommand(intent, flags, startId);
    }
}
