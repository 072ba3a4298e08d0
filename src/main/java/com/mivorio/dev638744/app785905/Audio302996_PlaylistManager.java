/*
 * An IntentService that loads a playlist from a file, expands the shared playlist with tracks from
 * string-array resources, and saves it, reporting each outcome as an implicit broadcast with
 * CATEGORY_DEFAULT. Work intents run one at a time on the worker thread in onHandleIntent. A
 * cancel intent is acted on at once in onStartCommand, on the main thread, which sets the volatile
 * cancelled flag and cancels the current loader and builder. The last playlist loaded or expanded
 * is kept in a static field that expand and save read. Each step's status is held in a field and
 * also persisted to private SharedPreferences, so other components can query it through the static
 * helpers.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio302996_PlaylistManager extends IntentService {
   /**
    * Intent actions this service handles: CANCEL is acted on in onStartCommand, the others in
    * onHandleIntent.
    */
   public static final String ACTION_CANCEL = "com.mivorio.dev638744.app785905.Audio302996.PlaylistManager.action.CANCEL";
   public static final String ACTION_LOAD = "com.mivorio.dev638744.app785905.Audio302996.PlaylistManager.action.LOAD";
   public static final String ACTION_EXPAND = "com.mivorio.dev638744.app785905.Audio302996.PlaylistManager.action.EXPAND";
   public static final String ACTION_SAVE = "com.mivorio.dev638744.app785905.Audio302996.PlaylistManager.action.SAVE";

   /**
    * Result broadcasts; each one also carries CATEGORY_DEFAULT.
    */
   public static final String BROADCAST_PLAYLIST_LOADED =
      "com.mivorio.dev638744.app785905.Audio302996.PlaylistManager.broadcast.PLAYLIST_LOADED";
   public static final String BROADCAST_PLAYLIST_NOT_LOADED =
      "com.mivorio.dev638744.app785905.Audio302996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   public static final String BROADCAST_PLAYLIST_EXPANDED =
      "com.mivorio.dev638744.app785905.Audio302996.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   public static final String BROADCAST_PLAYLIST_SAVED =
      "com.mivorio.dev638744.app785905.Audio302996.PlaylistManager.broadcast.PLAYLIST_SAVED";
   public static final String BROADCAST_ERROR =
      "com.mivorio.dev638744.app785905.Audio302996.PlaylistManager.broadcast.ERROR";

   /**
    * Extra keys. Filename and playlist id are read from requests and also sent back on broadcasts;
    * the status name travels on error and not-loaded broadcasts.
    */
   public static final String EXTRA_PARAM_FILENAME =
      "com.mivorio.dev638744.app785905.PlaylistManager.extra.FILENAME";
   public static final String EXTRA_PARAM_FILES_RESID =
      "com.mivorio.dev638744.app785905.PlaylistManager.extra.FILES_RES_ID";
   public static final String EXTRA_PARAM_TITLES_RESID =
      "com.mivorio.dev638744.app785905.PlaylistManager.extra.TITLES_RES_ID";
   public static final String EXTRA_PARAM_DESCRIPTIONS_RESID =
      "com.mivorio.dev638744.app785905.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   public static final String EXTRA_PARAM_TRACK_TYPES_RESID =
      "com.mivorio.dev638744.app785905.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   public static final String EXTRA_PARAM_MAX_AGE_MILLISECS =
      "com.mivorio.dev638744.app785905.PlaylistManager.extra.MAX_AGE_MILLISECS";
   public static final String EXTRA_PARAM_STATUS_NAME =
      "com.mivorio.dev638744.app785905.PlaylistManager.extra.STATUS";
   public static final String EXTRA_PARAM_PLAYLIST_ID =
      "com.mivorio.dev638744.app785905.PlaylistManager.extra.PLAYLIST_ID";
   public static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING =
      "com.mivorio.dev638744.app785905.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

   /**
    * Preference file and key that hold the name of the last PlaylistStatus, so it can be read
    * across instances and without a running service.
    */
   static final String PREFS_NAME = "com.mivorio.dev638744.app785905.Audio302996.PlaylistManager";
   static final String PREFS_NAME_KEY_STATUS = "STATUS";
   /**
    * Static so it outlives a service instance; written after a successful load or expand, and read
    * by expand and save.
    */
   static private Playlist sharedPlaylist;

   /**
    * Volatile because onStartCommand and onDestroy on the main thread change these while the
    * worker uses them. loader is replaced by each load and by each save.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistBuilder expander;
   private volatile boolean cancelled;

   /**
    * Last status set by this instance; broadcasts report this field, while getStatus reads the
    * persisted copy.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   public Audio302996_PlaylistManager() {
      super("Audio302996_PlaylistManager");
   }

   /**
    * The static playlist accessors; setPlaylist replaces what the next expand or save will work
    * on.
    */
   static Playlist getPlaylist() {
      return sharedPlaylist;
   }

   static void setPlaylist(Playlist playlist) {
      sharedPlaylist = playlist;
   }

   static boolean isExpanding(ContextWrapper context) {
      return getStatus(context)==PlaylistStatus.EXPANDING;
   }

   /**
    * EXPANDING counts as both loading and saving, so isLoading and isSaving both return true
    * during an expand.
    */
   static boolean isLoading(ContextWrapper context) {
      final PlaylistStatus status = getStatus(context);
      return status==PlaylistStatus.LOADING||status==PlaylistStatus.EXPANDING;
   }

   static boolean isSaving(ContextWrapper context) {
      final PlaylistStatus status = getStatus(context);
      return status==PlaylistStatus.SAVING||status==PlaylistStatus.EXPANDING;
   }

   /**
    * Returns UNKNOWN when nothing has been stored yet. Otherwise the stored name goes back through
    * valueOf, so it must be a PlaylistStatus constant name, which is what setStatus writes.
    */
   static PlaylistStatus getStatus(ContextWrapper context) {
      PlaylistStatus rc = PlaylistStatus.UNKNOWN;
      final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
      if( prefs!=null && prefs.contains(PREFS_NAME_KEY_STATUS) ) {
         final String status = prefs.getString(PREFS_NAME_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
         rc = PlaylistStatus.valueOf(status);
      }
      return rc;
   }

   /**
    * Sends BROADCAST_ERROR with the current status name so receivers can tell which step failed or
    * was cancelled; filename and playlist id are added only when they are non-null.
    */
   private void broadcastError(String filename, String playlistID) {
      final Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_ERROR);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_PARAM_STATUS_NAME, status.name());
      if( filename!=null ) {
         broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
      }
      if( playlistID!=null ) {
         broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistID);
      }
      sendBroadcast(broadcastIntent);
   }

   /**
    * Updates the field first and then persists with commit, which writes synchronously, so a later
    * getStatus sees the new value.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;

      final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
      if( prefs!=null ) {
         final SharedPreferences.Editor prefs_editor = prefs.edit();
         if( prefs_editor!=null ) {
            prefs_editor.putString(PREFS_NAME_KEY_STATUS, status.name());
            prefs_editor.commit();
         }
      }
   }

   /**
    * Saves through a PlaylistLoader that wraps the playlist. Success sets SAVED and broadcasts the
    * filename. A null playlist, a null or empty filename, or an IOException all end in
    * ERROR_SAVING and an error broadcast.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if( playlist!=null && filename!=null && !"".equals(filename) ) {
         setStatus(PlaylistStatus.SAVING);

         loader = new Playlist.PlaylistLoader(playlist);
         if( loader!=null ) {
            try {
               loader.save(this, filename);
               setStatus(PlaylistStatus.SAVED);
               final Intent broadcastIntent = new Intent();
               broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
               broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
               sendBroadcast(broadcastIntent);

               // Returning here skips the error path below.
               return;
            } catch(IOException e) {
               e.printStackTrace();
            }
         }
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }

   /**
    * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. A
    * cancelled load sets no status here; a failed one sets ERROR_LOADING.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
      loader = new Playlist.PlaylistLoader();

      if( loader!=null ) {
         try {
            // The age check compares this moment, taken before the file is read, with the
            // timestamp the loader holds after load.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled loader falls through with the status unchanged and returns null; the
            // caller detects the cancel.
            if( !loader.isCancelled() && !loader.isFailed() ) {
               final long loadDuration = now - loader.timestamp;
               // Example: with the default one-day limit of 86,400,000 ms, a timestamp 25 hours
               // old gives STALE, and a timestamp later than now gives a negative age and is stale
               // too. A limit of zero or less accepts any age.
               if( maxAgeMilliSecs>0 && (loadDuration<0 || loadDuration>maxAgeMilliSecs) ) {
                  setStatus(PlaylistStatus.STALE);
               } else {
                  Playlist playlist = loader.buildPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);

                  return playlist;
               }
            } else if( loader.isFailed() ) {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         } catch(FileNotFoundException e) {
            // A missing file gets its own status, distinct from read errors.
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch(IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return null;
   }

   @Override
   public void onCreate() {
      super.onCreate();
   }

   @Override
   public void onDestroy() {
      // A load is stopped unless a save is under way, in which case the save is left to finish; a
      // builder still adding tracks or building is cancelled.
      if( status!=PlaylistStatus.SAVING && loader!=null ) {
         if( loader.isLoading() || loader.isSaving() ) {
            loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
         }
      }
      if( expander!=null ) {
         if( expander.isAddingTracks() || expander.isBuilding() ) {
            expander.cancel();
         }
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if( intent!=null ) {
         final String action = intent.getAction();
         if( action!=null ) {
            if( ACTION_LOAD.equals(action) ) {
               // Status is set first so getStatus reports LOADING while the file is read.
               setStatus(PlaylistStatus.LOADING);

               final String filename = intent.getStringExtra(Audio302996_PlaylistManager.EXTRA_PARAM_FILENAME);
               // The default age limit is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
               final long maxAgeMilliSecs =
                  intent.getLongExtra(Audio302996_PlaylistManager.EXTRA_PARAM_MAX_AGE_MILLISECS, /*default*/1000 * 60
                     * 60 * 24);
               // A null or empty filename skips loading and reports ERROR_LOADING.
               if( filename!=null && !"".equals(filename) ) {
                  final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                  // A cancel from the service flag, the loader or a builder reports
                  // CANCELLED_LOADING, even if a playlist was built.
                  if( cancelled || (loader!=null&&loader.isCancelled()) || (expander!=null&&expander.isCancelled()) ) {
                     setStatus(PlaylistStatus.CANCELLED_LOADING);
                     broadcastError(filename, null);
                  } else {
                     if( playlist!=null ) {
                        if( playlist!=null ) {
                           final Intent broadcastIntent = new Intent();
                           broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                           broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                           // The shared playlist is replaced before the broadcast goes out, so
                           // receivers get the new one through getPlaylist.
                           sharedPlaylist = playlist;
                           broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
                           sendBroadcast(broadcastIntent);
                        }
                     } else {
                        // The broadcast carries the status loadPlaylist set, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, so receivers can tell stale data from a
                        // failure.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_PARAM_STATUS_NAME, status.name());
                        broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                     }
                  }
               } else {
                  setStatus(PlaylistStatus.ERROR_LOADING);
                  broadcastError(filename, null);
               }
            } else if( ACTION_EXPAND.equals(action) ) {
               setStatus(PlaylistStatus.EXPANDING);

               // Expansion works on a snapshot of the shared playlist; without one it ends in
               // ERROR_EXPANDING with neither filename nor id.
               final Playlist playlistToExpand = sharedPlaylist;

               final Playlist playlist;

               if( playlistToExpand!=null ) {
                  // The expanded playlist keeps the old id and name, so receivers match it by the
                  // same id.
                  final String newPlaylistID = playlistToExpand.id;
                  final int filesResID =
                     intent.getIntExtra(Audio302996_PlaylistManager.EXTRA_PARAM_FILES_RESID, /*default*/0);
                  final int titlesResID =
                     intent.getIntExtra(Audio302996_PlaylistManager.EXTRA_PARAM_TITLES_RESID, /*default*/0);
                  final int descriptionsResID =
                     intent.getIntExtra(Audio302996_PlaylistManager.EXTRA_PARAM_DESCRIPTIONS_RESID, /*default*/0);
                  final int trackTypesResID =
                     intent.getIntExtra(Audio302996_PlaylistManager.EXTRA_PARAM_TRACK_TYPES_RESID, /*default*/0);

                  final String filename = intent.getStringExtra(Audio302996_PlaylistManager.EXTRA_PARAM_FILENAME);

                  // A save follows only when the extra asks for it and the filename is not empty.
                  // A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                  final boolean saveAfterExpanding =
                     !"".equals(filename)
                        && intent.getBooleanExtra(
                           Audio302996_PlaylistManager.EXTRA_PARAM_SAVE_AFTER_EXPANDING, /*default*/false);

                  // A cancel that arrived before the build reports CANCELLED_EXPANDING with the
                  // old playlist's id and builds nothing.
                  if( cancelled ) {
                     playlist = null;
                     setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     broadcastError(null, playlistToExpand.id);
                  } else if( playlistToExpand!=null ) {
                     final Resources res = getResources();
                     if( res!=null ) {
                        expander = new Playlist.PlaylistBuilder(newPlaylistID, playlistToExpand.name);
                        if( expander!=null ) {
                           final String[] files = res.getStringArray(filesResID);
                           final String[] titles = res.getStringArray(titlesResID);
                           final String[] descriptions = res.getStringArray(descriptionsResID);
                           final String[] trackTypes = res.getStringArray(trackTypesResID);

                           // Header fields are copied from the old playlist; the tracks come from
                           // the four resource arrays.
                           expander.subtitle = playlistToExpand.subtitle;
                           expander.author = playlistToExpand.author;
                           expander.description = playlistToExpand.description;
                           expander.imageUrl = playlistToExpand.imageUrl;
                           playlist =
                              expander.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                           playlist = null;
                        }
                     } else {
                        playlist = null;
                     }
                  } else {
                     playlist = null;
                  }
                  // A cancel during the build overrides any result that was built.
                  // A cancel flag set before the build was reported above.
                  if( !cancelled && expander!=null && expander.isCancelled() ) {
                     setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     broadcastError(null, newPlaylistID);
                  } else if( !cancelled ) {
                     if( playlist!=null ) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if( playlist!=null ) {
                           final Intent broadcastIntent = new Intent();
                           broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                           broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                           // The expanded playlist replaces the shared one before the broadcast
                           // and before the optional save, which writes this same object.
                           sharedPlaylist = playlist;
                           broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
                           sendBroadcast(broadcastIntent);
                        }
                        // The save runs within this same worker call, so its SAVED or ERROR_SAVING
                        // status follows EXPANDED.
                        if( saveAfterExpanding ) {
                           savePlaylist(playlist, filename);
                        }
                     } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, newPlaylistID);
                     }
                  }
               } else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, null);
               }
            } else if( ACTION_SAVE.equals(action) ) {
               // savePlaylist sets SAVING again, and it turns a null shared playlist or filename
               // into ERROR_SAVING.
               setStatus(PlaylistStatus.SAVING);
               savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_PARAM_FILENAME));
            } else if( ACTION_CANCEL.equals(action) ) {
               // cancelling is handled in onStartCommand
            }
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if( intent!=null ) {
         final String action = intent.getAction();
         if( action!=null ) {
            // This runs before the intent is queued, so the cancel reaches a load or expand
            // already running on the worker. cancelled is never reset in this instance, so any
            // later load or expand it handles is reported as cancelled.
            if( ACTION_CANCEL.equals(action) ) {
               cancelled = true;
               if( loader!=null ) {
                  loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
               }
               if( expander!=null ) {
                  expander.cancel();
               }
               // Asks the service to stop; onDestroy then repeats the cancel for any loader or
               // builder still busy.
               stopSelf();
            }
         }
      }
      // The superclass call still queues the intent, including CANCEL, which onHandleIntent
      // ignores.
      return super.onStartCommand(intent, flags, startId);
   }

}
