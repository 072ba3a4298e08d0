/*
 * Keeps an in-memory audio cache map for bound clients and drives three helper services by
 * intents: FileDownloader fetches audio files, AudioCacheSaver writes the map to a named file, and
 * AudioCacheLoader reads one back. Requests arrive as start commands or as direct calls through
 * the binder, and the helpers reply with broadcasts caught by three receivers registered in
 * onCreate, which update the map and re-broadcast AudioCache events. The saving and loading flags
 * and names track the save and load in flight, and pendingFileName makes a switch write the old
 * cache before the new one is loaded. Status changes of the map pass through a wrapper listener
 * that both broadcasts them and forwards them to the single client listener.
 */
package com.mivorio.dev638744.app785905;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev638744.app785905.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements AudioCacheClient by delegating every client call to cache, so callers see neutral
 * defaults instead of failures once cache is null after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheClient {

	// the actual cache used by client classes
	private AudioCacheClient cache = new AudioCacheMap();
	// the associated cache file name (on persistent storage)
	private String loadedFileName = "";
	// a pending cache file name (to load after saving current cache)
	private String pendingFileName = "";
	// the local reference to the client listener (for onStatusChange)
	private StatusListener listener;

	/**
	 * Set when a save intent is sent and cleared when any saver reply naming savingFileName
	 * arrives; savingFileName also stops a second save of the same name while one is pending and
	 * filters out replies for other names.
	 */
	private boolean saving;
	private String savingFileName;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Mirrors the saving pair for loads: loadingFileName blocks duplicate load intents for the
	 * same name and is the only name whose loader replies are accepted.
	 */
	private boolean loading;
	private String loadingFileName;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Each receiver is created and registered in onCreate and unregistered and nulled in
	 * onDestroy, so a non-null field means it is currently registered.
	 */
	private FileDownloaderReceiver downloaderReceiver;

	private final Handler handler = new Handler();
	
	// this is used to bind to the Service
	// so a client can get hold of a reference to it
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder wrapping this instance, so clients call the public
		// methods below directly rather than through intents.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind, rather than onBind, when clients bind
		// again later.
		return true;
	}

	@Override
	public void onCreate() {
		// cache should be an empty shell only at this point
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}

        // The map's listener is a wrapper so each status change is both broadcast and passed to
        // the client listener, which stays null until setStatusListener is called; the same
        // wrapper has to be installed again whenever cache is replaced, as the loader receiver
        // does.
        cache.setStatusListener(new StatusListener() {
            
            @Override
            public void onStatusChange(String fileName, CacheState status) {
                broadcastStatusChange(fileName, status);
                if (listener != null) {
                    listener.onStatusChange(fileName, status);
                }
            }
        });
		
		// Each receiver is created only when its field is null, so running this block again on the
		// same instance does not register a second receiver for the same actions.
		if (downloaderReceiver == null) {
			final IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev638744.app785905.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev638744.app785905.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev638744.app785905.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev638744.app785905.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null) {
			final IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev638744.app785905.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev638744.app785905.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev638744.app785905.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				// Save tracking starts cleared together with the receiver that will clear it again
				// after each reply.
				saving = false;
				savingFileName = "";
			}
		}

		if (loaderReceiver == null) {
			final IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev638744.app785905.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev638744.app785905.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev638744.app785905.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFileName = "";
			}
		}
	}

	private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
		// On Tiramisu and later the receiver is registered as not exported, so only broadcasts
		// sent from within this app reach it; older releases use the plain registration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered before the final save below, so the reply to that save is no
		// longer handled by this instance.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}

		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}

		// Writes the current map back to the file it was loaded from; if nothing was ever loaded,
		// loadedFileName is empty and saveCache does nothing.
		saveCache(loadedFileName);

        // Detaching the wrapper and nulling cache makes every pass-through return its default and
        // lets the delete callback see that the service is gone.
        if (cache != null) cache.setStatusListener(null);
		cache = null;
	}

	/**
	 * With a different file already loaded, the new name is parked in pendingFileName and only a
	 * save of the current file starts; the saver receiver begins the load after SAVED, CANCELLED
	 * or ERROR. Example: with "a.dat" loaded, switching to "b.dat" saves a.dat, then loads b.dat.
	 * The same name only clears any pending switch, and with nothing loaded the load starts at
	 * once.
	 */
	public final void switchCacheFile(final String newCacheFileName) {
		// The argument must not be null, since length is called on it directly; an empty name is
		// ignored.
		if (newCacheFileName.length() > 0) { 
			if (loadedFileName != null && loadedFileName.length() != 0) {			
				if (!newCacheFileName.equals(loadedFileName)) {
					pendingFileName = newCacheFileName;
					saveCache(loadedFileName);
				} else {
					pendingFileName = "";
				}
			} else {
				// there is no file to save
				loadCache(newCacheFileName);
			}
		}
	}

	/**
	 * Turns downloader broadcasts into cache states for the item keyed by FROM_URI, ignoring URIs
	 * the current map does not hold, and re-broadcasts progress and completion as AudioCache
	 * events with the same extras.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev638744.app785905.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String from = intent.getStringExtra("com.mivorio.dev638744.app785905.extra.FROM_URI");
				// The hasItem check means a download whose URI is not in the loaded map, for
				// example after a switch to another cache file, changes nothing here.
				if (from != null && from.length() > 0 && cache.hasItem(from)) {
					final String to = intent.getStringExtra("com.mivorio.dev638744.app785905.extra.TO_PATH");
					cache.setStatus(from, CacheState.DOWNLOADING);
					broadcastDownloading(from, to);
				}
			}
			// This test is a separate if rather than an else-if, but an action equals at most one
			// of these strings, so at most one branch runs per intent.
			if ("com.mivorio.dev638744.app785905.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String from = intent.getStringExtra("com.mivorio.dev638744.app785905.extra.FROM_URI");
				if (from != null && from.length() > 0 && cache.hasItem(from)) {
					final String to = intent.getStringExtra("com.mivorio.dev638744.app785905.extra.TO_PATH");
					// The item is marked cached before its status becomes DOWNLOADED, so anything
					// reacting to that status already finds isCached true.
					cache.setCached(from, true);
					cache.setStatus(from, CacheState.DOWNLOADED);
					final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev638744.app785905.extra.AUTOPLAY", false);
					broadcastDownloaded(from, to, autoplay);
				}
			} else if ("com.mivorio.dev638744.app785905.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String from = intent.getStringExtra("com.mivorio.dev638744.app785905.extra.FROM_URI");
				if (from != null && from.length() > 0 && cache.hasItem(from)) {
					// A cancelled download only changes the item's state; no dedicated AudioCache
					// broadcast is sent for it here.
					cache.setStatus(from, CacheState.CANCELLED);
				}
			} else if ("com.mivorio.dev638744.app785905.FileDownloader.broadcast.ERROR".equals(action)) {
				final String from = intent.getStringExtra("com.mivorio.dev638744.app785905.extra.FROM_URI");
				if (from != null && from.length() > 0 && cache.hasItem(from)) {
					cache.setStatus(from, CacheState.ERROR);
					String error = intent.getStringExtra("com.mivorio.dev638744.app785905.extra.ERROR_MESSAGE");
					// With a message, the error goes out through broadcastDeleteError, which
					// carries ERROR_MESSAGE and the URI under the ERROR action; without one, a
					// generic ERROR with an empty FILE is sent.
					if (error != null && error.length() > 0) {
						broadcastDeleteError(from, error);
					} else {
						broadcastError();
					}
				}
			}
		}
	}

	/**
	 * Any of the three outcomes ends the in-flight save and, if a switch is pending, starts its
	 * load, so a cancelled or failed save still lets switchCacheFile finish. Replies naming a file
	 * other than savingFileName are ignored.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev638744.app785905.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev638744.app785905.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastSaved(filename);
					saving = false; 
					savingFileName = "";
					// The load starts only after saving has been cleared; loadCache also clears
					// pendingFileName when it names the same file, so the reset below repeats that
					// step.
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.mivorio.dev638744.app785905.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev638744.app785905.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastCancelled(filename);
					saving = false;
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.mivorio.dev638744.app785905.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev638744.app785905.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastError();
					saving = false;
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * On LOADED the map parcelled in the reply replaces cache wholesale and loadedFileName records
	 * its source, so the next save or switch writes back to that file; the cast requires the extra
	 * to hold an AudioCacheMap.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev638744.app785905.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev638744.app785905.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					loadedFileName = filename;
					cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev638744.app785905.extra.AUDIO_CACHE");
					if (filename.equals(pendingFileName)) {
						pendingFileName = "";
					}
                    // The replacement map gets the wrapper listener installed again; without this,
                    // status changes after a load would be neither broadcast nor forwarded to the
                    // client.
                    cache.setStatusListener(new StatusListener() {
                        
                        @Override
                        public void onStatusChange(String fileName, CacheState status) {
                            broadcastStatusChange(fileName, status);
                            if (listener != null) {
                                listener.onStatusChange(fileName, status);
                            }
                        }
                    });
					broadcastLoaded(filename);
					loading = false; 
					loadingFileName = "";
				}
			} else if ("com.mivorio.dev638744.app785905.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev638744.app785905.extra.FILENAME");
				// A cancelled or failed load leaves the previous cache and loadedFileName
				// unchanged and only reports the outcome.
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					loading = false;
					loadingFileName = "";
				}
			} else if ("com.mivorio.dev638744.app785905.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev638744.app785905.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastError();
					loading = false;
					loadingFileName = "";
				}
			}
		}
	}
	
	/**
	 * Sends ERROR with an empty FILE extra, so receivers cannot tie this error to a particular
	 * file.
	 */
	final void broadcastError() {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev638744.app785905.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev638744.app785905.extra.FILE", "");
		sendBroadcast(intent);
	}

	final void broadcastError(final String file) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev638744.app785905.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev638744.app785905.extra.FILE", file);
		sendBroadcast(intent);
	}

	/**
	 * The status travels as its enum constant name, so receivers can turn it back with
	 * CacheState.valueOf.
	 */
	final void broadcastStatusChange(final String url, final CacheState status) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev638744.app785905.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev638744.app785905.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev638744.app785905.extra.FILE", url);
		sendBroadcast(intent);
	}

	/**
	 * Dispatches on the intent action: START and SET_ITEM only get the service running, while
	 * SAVE_CACHE and LOAD_CACHE fall back to the fixed default file name when FILENAME is missing
	 * or empty. Returning START_NOT_STICKY means a killed service is not recreated unless start
	 * intents are still waiting to be delivered.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		final String action = intent.getAction();
		if (action.equals("com.mivorio.dev638744.app785905.AudioCache.action.START")) {
			// nothing to do beyond starting the service
		} else if (action.equals("com.mivorio.dev638744.app785905.AudioCache.action.SAVE_CACHE")) {
			final String filename = intent.getStringExtra("com.mivorio.dev638744.app785905.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				saveCache("com.mivorio.dev638744.app785905_cache.dat");
			} else {
				saveCache(filename);
			}
		} else if (action.equals("com.mivorio.dev638744.app785905.AudioCache.action.LOAD_CACHE")) {
			final String filename = intent.getStringExtra("com.mivorio.dev638744.app785905.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				loadCache("com.mivorio.dev638744.app785905_cache.dat");
			} else {
				loadCache(filename);
			}
		} else if (action.equals("com.mivorio.dev638744.app785905.AudioCache.action.SET_ITEM")) {
			// nothing to do for this action
		} else if (action.equals("com.mivorio.dev638744.app785905.AudioCache.action.DOWNLOAD")) {
			// OVERWRITE and AUTOPLAY default to false when the extras are absent.
			final String fromUri = intent.getStringExtra("com.mivorio.dev638744.app785905.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev638744.app785905.extra.OVERWRITE", false);
			final boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev638744.app785905.extra.AUTOPLAY", false);
			download(fromUri, overwrite, autoPlay);
		} else if (action.equals("com.mivorio.dev638744.app785905.AudioCache.action.DELETE")) {
			final String fromUri = intent.getStringExtra("com.mivorio.dev638744.app785905.extra.FROM_URI");
			deleteCachedFile(fromUri);
		}
		return START_NOT_STICKY;
	}

	/**
	 * Returns true once a cached item is found and handed for deletion, even when its path is
	 * empty or the file is removed later on a DeleteFileTask; returns false for a null or empty
	 * URI, no cache, an uncached item, or when NetworkState reports no network. If the file is
	 * already gone, the map is reset to not cached and READY at once without any broadcast.
	 */
	public final boolean deleteCachedFile(final String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0 && NetworkState.isAvailable()) {
			if (cache.isCached(fromUri)) {
				final String path = cache.getFilePath(fromUri);
				if (path != null && path.length() > 0) {
					final File toFile = new File(path);
					if (toFile.exists()) {
						new DeleteFileTask(new DeleteFileTask.Callback() {                            
                            @Override
                            public void onResult(boolean result) {
                                if (result) {
                                    // The service may have been destroyed meanwhile, its cache gone.
                                    if (cache != null) {
                                        cache.setCached(fromUri, false);
                                        cache.setStatus(fromUri, CacheState.READY);
                                    }
                                    broadcastDelete(fromUri, path);
                                } else {
                                    // The failure message comes from a string resource with the
                                    // file path inserted.
                                    broadcastDeleteError(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
					} else {
						cache.setCached(fromUri, false);
						cache.setStatus(fromUri, CacheState.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Only an item in DOWNLOADING state gets a CANCEL intent to FileDownloader; other states,
	 * QUEUED included, are left as they are. The item's state changes later, when
	 * FileDownloaderReceiver handles the CANCELLED broadcast.
	 */
	public final void cancelDownload(final String url) {
		if (cache != null && url != null && url.length() > 0) {
			final CacheState state = cache.getStatus(url);
			if (state != CacheState.QUEUED) {
				if (state == CacheState.DOWNLOADING) {
					final Intent cancel = new Intent("com.mivorio.dev638744.app785905.FileDownloader.action.CANCEL", // action
							null, // data
							getApplicationContext(), // context
							FileDownloader.class);
					cancel.putExtra("com.mivorio.dev638744.app785905.extra.FROM_URI", url);
					startService(cancel);
				}
			}
		}
	}

	/**
	 * Sent instead of starting a download when the cached file already exists, with the same
	 * extras as DOWNLOADED so receivers can treat both cases alike.
	 */
	final void broadcastAlreadyInCache(final String from, final String to, final boolean autoPlay) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev638744.app785905.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev638744.app785905.extra.FROM_URI", from);
		intent.putExtra("com.mivorio.dev638744.app785905.extra.TO_PATH", to);
		intent.putExtra("com.mivorio.dev638744.app785905.extra.AUTOPLAY", autoPlay);
		sendBroadcast(intent);
	}
	
	final void broadcastDownloaded(final String from, final String to, final boolean autoPlay) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev638744.app785905.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev638744.app785905.extra.FROM_URI", from);
		intent.putExtra("com.mivorio.dev638744.app785905.extra.TO_PATH", to);
		intent.putExtra("com.mivorio.dev638744.app785905.extra.AUTOPLAY", autoPlay);
		sendBroadcast(intent);
	}

	final void broadcastDownloading(final String from, final String to) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev638744.app785905.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev638744.app785905.extra.FROM_URI", from);
		intent.putExtra("com.mivorio.dev638744.app785905.extra.TO_PATH", to);
		sendBroadcast(intent);
	}

	final void broadcastCancelled(final String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev638744.app785905.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev638744.app785905.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	final void broadcastDelete(final String from, final String to) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev638744.app785905.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev638744.app785905.extra.FROM_URI", from);
		intent.putExtra("com.mivorio.dev638744.app785905.extra.TO_PATH", to);
		sendBroadcast(intent);
	}

	final void broadcastDeleteError(final String from, final String error) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev638744.app785905.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev638744.app785905.extra.ERROR_MESSAGE", error);
		intent.putExtra("com.mivorio.dev638744.app785905.extra.FILE", from);
		sendBroadcast(intent);
	}

    final void broadcastLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev638744.app785905.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev638744.app785905.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    final void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev638744.app785905.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev638744.app785905.extra.FILENAME", filename);
        sendBroadcast(intent);
    }
	
    /**
     * A call naming the file already in savingFileName sends nothing, so repeated requests during
     * one save produce one intent; once a reply clears savingFileName, a new save goes through.
     * The map is sent as a parcelable extra cast to AudioCacheMap, so cache must be of that class.
     */
    private void saveCache(final String newCacheFileName) {
        if (newCacheFileName != null && newCacheFileName.length() > 0 && cache != null) {
            if (!newCacheFileName.equals(savingFileName)) {
                final Intent save = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                save.putExtra("com.mivorio.dev638744.app785905.extra.AUDIO_CACHE", (AudioCacheMap)cache);
                save.putExtra("com.mivorio.dev638744.app785905.extra.FILENAME", newCacheFileName);
                saving = true;
                savingFileName = newCacheFileName;
                startService(save);
            }
        }
    }

    /**
     * Uses the same de-duplication keyed on loadingFileName and needs a non-null cache, so no load
     * starts after onDestroy; clearing a matching pendingFileName keeps the saver receiver from
     * starting the same load a second time.
     */
    final void loadCache(final String newCacheFileName) {
        if (newCacheFileName != null && newCacheFileName.length() > 0 && cache != null) {
            if (!newCacheFileName.equals(loadingFileName)) {
                final Intent load = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                load.putExtra("com.mivorio.dev638744.app785905.extra.FILENAME", newCacheFileName);
                loading = true;
                loadingFileName = newCacheFileName;
                startService(load);
                if (newCacheFileName.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }
    
    /**
     * Without overwrite, an item marked cached whose file still exists is set READY and answered
     * with ALREADY_IN_CACHE, returning true without needing the network. Otherwise, with a
     * network, the item is QUEUED, the cache folder created, a new file path stored and
     * FileDownloader started. Example: overwrite true on a cached URL skips the check and
     * downloads again to the path createFilePath gives. False means a null or empty URL, no cache,
     * or no network.
     */
    public final boolean download(final String url, final boolean overwrite, final boolean autoPlay) {
        if (cache != null && url != null && url.length() > 0) {
            if (!overwrite) {
                boolean found = false;
                if (cache.isCached(url)) {
                    final String thePath = cache.getFilePath(url);
                    // The cached flag alone is not relied on: if the file was removed from
                    // storage, the request falls through to a fresh download.
                    final File file = new File(thePath);
                    if (file.exists()) {
                        cache.setStatus(url, CacheState.READY);
                        broadcastAlreadyInCache(url, thePath, autoPlay);
                        found = true;
                    }
                }
                if (found) return true;
            }
            // add downloads to the cache service creating folder if needed
            if (NetworkState.isAvailable()) {
                cache.setStatus(url, CacheState.QUEUED);
                // The cache folder is created before the downloader is asked to write into it.
                new File(cache.getCachePath()).mkdirs();
                final String dataSource = cache.createFilePath(url);
                cache.setFilePath(url, dataSource);
                final Intent download = new Intent(this, FileDownloader.class);
                download.putExtra("com.mivorio.dev638744.app785905.extra.FROM_URI", url);
                download.putExtra("com.mivorio.dev638744.app785905.extra.TO_PATH", cache.getFilePath(url));
                download.putExtra("com.mivorio.dev638744.app785905.extra.ACCEPT_HEADER", "audio/*");
                download.putExtra("com.mivorio.dev638744.app785905.extra.AUTOPLAY", autoPlay);
                download.putExtra("com.mivorio.dev638744.app785905.extra.OVERWRITE", overwrite);
                final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                download.putStringArrayListExtra("com.mivorio.dev638744.app785905.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(download);
                return true;
            }
        }
        return false;
    }

    // these are just 'pass-throughs' to the underlying cache
    
    @Override
    public final void setStatusListener(final StatusListener listener) {
        // The listener is kept here rather than given to the map; the wrapper installed in
        // onCreate and after each load forwards to it, so it survives replacement of cache.
        this.listener = listener;
    }

    @Override
    public final void setFilePath(final String url, final String filePath) {
        // These setters do nothing once cache is null.
        if (cache != null) {
            cache.setFilePath(url, filePath);
        }
    }

    @Override
    public final void setCached(final String url, final boolean cached) {
        if (cache != null) {
            cache.setCached(url, cached);
        }
    }

    @Override
    public final void setSeekPosition(final String url, final int seekMsec) {
        if (cache != null) {
            cache.setSeekPosition(url, seekMsec);
        }
    }

    @Override
    public final void setStatus(final String url, final CacheState status) {
        if (cache != null) {
            cache.setStatus(url, status);
        }
    }

    @Override
    public final void setSeekPositionAndStatus(final String url, final int seekMsec, final CacheState status) {
        if (cache != null) {
            cache.setSeekPositionAndStatus(url, seekMsec, status);
        }
    }

    @Override
    public final String getCachePath() {
        // The getters return "", false, NONE or CacheItem.empty() when there is no cache, so
        // callers need no null check.
        return (cache != null ? cache.getCachePath() : "");
    }

    @Override
    public final boolean hasItem(final String url) {
        return (cache != null ? cache.hasItem(url) : false);
    }

    @Override
    public final boolean isCached(final String url) {
        return (cache != null ? cache.isCached(url) : false);
    }

    @Override
    public final CacheState getStatus(final String url) {
        return (cache != null ? cache.getStatus(url) : CacheState.NONE);
    }

    @Override
    public final String getFilePath(final String url) {
        return (cache != null ? cache.getFilePath(url) : "");
    }

    @Override
    public final String createFilePath(final String url) {
        return (cache != null ? cache.createFilePath(url) : "");
    }

    @Override
    public final CacheItem getItem(final String url) {
        return (cache != null ? cache.getItem(url) : CacheItem.empty());
    }

    @Override
    public final String getUrlForPath(final String filePath) {
        return (cache != null ? cache.getUrlForPath(filePath) : "");
    }

}
