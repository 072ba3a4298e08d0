/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. LOAD reads a file through a PlaylistLoader and keeps it
 * only if it is recent enough. EXPAND rebuilds the current playlist with tracks from four
 * string-array resources, and SAVE writes the current playlist to a file. LOAD and EXPAND store
 * their result in the static currentPlaylist, which EXPAND and SAVE read, so those two need an
 * earlier LOAD, EXPAND or setCurrentPlaylist. Each step records a PlaylistStatus in a field and in
 * shared preferences, and CANCEL is handled on the main thread in onStartCommand.
 */
package com.mivorio.dev638744.app785905;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio303002_PlaylistManager extends IntentService
{
	/**
	 * Shared by every instance in the process: LOAD, EXPAND and setCurrentPlaylist write it, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy cancel it from the main thread while
	 * onHandleIntent uses it on the worker thread; savePlaylist replaces it with a loader that
	 * saves.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Set true only by a CANCEL intent; onHandleIntent checks it to report CANCELLED_LOADING or
	 * CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	/**
	 * The broadcastError and not-loaded broadcasts send this value's name, so the specific status
	 * must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio303002_PlaylistManager()
	{
		super("Audio303002_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	/**
	 * Returns a built playlist only when the file loads and passes the age check; otherwise it
	 * returns null and leaves the reason in status. With the default limit of 86,400,000 ms, a
	 * file stamped 2 hours before the call has age 7,200,000 and becomes FRESH. A file stamped 2
	 * days before has age 172,800,000 and becomes STALE. A timestamp later than the clock gives a
	 * negative age, which is STALE unless the limit is non-positive.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis)
	{
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading so that the time spent reading doesn't count toward the
				// age.
				long before = System.currentTimeMillis();
				loader.load(this, playlistFilename);// throws FileNotFoundException
				// A loader cancelled by CANCEL sets no status here; onHandleIntent then reports it
				// as CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = before - loader.timestamp;
					// A non-positive maximum age accepts a playlist of any age
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						loadedPlaylist = loader.buildPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}
	/**
	 * Reads the persisted value, so it reflects the last setStatus of any instance, or UNKNOWN if
	 * none was written. valueOf expects a constant name in the form setStatus stores it.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus now = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences("com.mivorio.dev638744.app785905.Audio303002.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			String statusName = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			now = PlaylistStatus.valueOf(statusName);
		}
		return now;
	}
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	/**
	 * A null playlist, a null or empty filename, or an IOException from save ends at ERROR_SAVING
	 * with an error broadcast. Success sets SAVED and broadcasts PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename)) {
			// SAVING is set before the loader is replaced, so onDestroy, which skips cancelling
			// while SAVING, leaves the write running.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try { // Save playlist
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent playlistSavededIntent = new Intent();
				playlistSavededIntent.setAction("com.mivorio.dev638744.app785905.Audio303002.PlaylistManager.broadcast.PLAYLIST_SAVED");
				playlistSavededIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSavededIntent.putExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(playlistSavededIntent);
				return;// Don't broadcast error below
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		// commit writes synchronously, so once this returns a readStatus from any component sees
		// the new value.
		SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev638744.app785905.Audio303002.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	/**
	 * FILENAME and PLAYLIST_ID extras are added only when they are non-null, so a receiver must
	 * handle their absence.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev638744.app785905.Audio303002.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(errorIntent);
	}

	/**
	 * These checks read the persisted status rather than the field, so callers need only a context
	 * and no service instance.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	/**
	 * Outside a save, an active loading or saving loader is marked CANCELLED; a builder that is
	 * building or adding tracks is cancelled in every case.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isSaving() || loader.isLoading())) {
				loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
			}
		}
		if (builder != null) {
			if (builder.isBuilding() || builder.isAddingTracks()) {
				builder.cancel();
			}
		}

		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev638744.app785905.Audio303002.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is persisted first so that isLoadingOrExpanding reports it while the
				// file is read.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.FILENAME");
				// Without the extra the limit is one day; zero or a negative value accepts a
				// playlist of any age.
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation takes precedence: even a successfully loaded playlist is
					// dropped if CANCEL arrived during the load.
					if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
						// Broadcast cancelled message
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent registerLoadedPlaylistIntent = new Intent();
							registerLoadedPlaylistIntent.setAction("com.mivorio.dev638744.app785905.Audio303002.PlaylistManager.broadcast.PLAYLIST_LOADED");
							registerLoadedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = loadedPlaylist;// Remember playlists loaded from file
							registerLoadedPlaylistIntent.putExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(registerLoadedPlaylistIntent);
						}
					}
					else {
						// Broadcast not loaded message
						Intent registerNotLoadedIntent = new Intent();
						// STATUS carries the reason nothing loaded, such as NOT_FOUND, STALE or
						// ERROR_LOADING.
						registerNotLoadedIntent.setAction("com.mivorio.dev638744.app785905.Audio303002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						registerNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						registerNotLoadedIntent.putExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.STATUS", status.name());
						registerNotLoadedIntent.putExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(registerNotLoadedIntent);
					}
				}
				else {
					// A missing or empty filename is reported without trying to load.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.mivorio.dev638744.app785905.Audio303002.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistToExpand = getCurrentPlaylist();
				// Without a current playlist this request ends at ERROR_EXPANDING, and the error
				// broadcast has no FILENAME or PLAYLIST_ID extras.
				if (playlistToExpand != null) {
					String playlistId = playlistToExpand.id;
					// Each of the four ids must name a string-array resource; getStringArray
					// throws Resources.NotFoundException for the default of 0.
					int filesResId = intent.getIntExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.FILENAME");// May be null
					// A missing filename passes the empty check, so with SAVE_AFTER_EXPANDING set
					// the save is tried and savePlaylist reports ERROR_SAVING.
					boolean saveExpandedPlaylist = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist expandedPlaylist = null;
					if (cancelled) {
						// Broadcast cancelled error
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					}
					else if (playlistToExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in the field so that CANCEL or onDestroy can cancel it
							// mid-build.
							builder = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
							if (builder != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The playlist's metadata is copied over; only the tracks come
								// from the resources.
								builder.subtitle = playlistToExpand.subtitle;
								builder.author = playlistToExpand.author;
								builder.description = playlistToExpand.description;
								builder.imageUrl = playlistToExpand.imageUrl;
								expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked after building because CANCEL can cancel the builder from the main
					// thread mid-build.
					// A cancel flag set before the build was reported above.
					if (!cancelled && builder != null && builder.isCancelled()) {
						// Broadcast cancelled error
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						// The expanded playlist replaces currentPlaylist, so a later SAVE writes
						// the expanded version.
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent registerExpandedPlaylistIntent = new Intent();
							registerExpandedPlaylistIntent.setAction("com.mivorio.dev638744.app785905.Audio303002.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							registerExpandedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;// Remember expanded playlists
							registerExpandedPlaylistIntent.putExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(registerExpandedPlaylistIntent);
						}

						// The save runs after the EXPANDED broadcast and moves the status on to
						// SAVED or ERROR_SAVING.
						if (saveExpandedPlaylist) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev638744.app785905.Audio303002.PlaylistManager.action.SAVE".equals(action)) {
				// A null current playlist or filename makes savePlaylist end at ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlistToSave = getCurrentPlaylist();
				String filename = intent.getStringExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.FILENAME");
				savePlaylist(playlistToSave, filename);
			}
			else if ("com.mivorio.dev638744.app785905.Audio303002.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread when each intent arrives, before it is queued, so CANCEL reaches a
	 * request already running in onHandleIntent instead of waiting behind it. The CANCEL intent is
	 * still passed on and queued, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev638744.app785905.Audio303002.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();// Will destroy service, i.e. call onDestroy
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
