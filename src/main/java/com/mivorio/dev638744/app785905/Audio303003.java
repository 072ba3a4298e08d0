/*
 * Runs one playlist screen. It builds the playlist or loads it, shows it in a RecyclerView, and
 * drives an AudioService for playback and an AudioCacheService for downloaded files, both bound in
 * onStart and unbound in onStop. Commands go out as startService intents: play, pause, seek,
 * ringtone, and playlist load, expand and save. Results come back through the two
 * ServiceConnection callbacks and three broadcast receivers. The playlist field may be the same
 * object the service plays; isPlayingPlaylist gates most playback UI. Shuffle and repeat modes
 * persist in a shared preferences file, and list scroll and track-info dialog state survive in
 * preferences and the saved Bundle.
 */
package com.mivorio.dev638744.app785905;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio303003 extends MivorioActivity
    implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * -1 means the theme colour has not been read yet; onCreate fills it from
     * AppColors.getThemeColor, and share messages use it to name the app when no track text is
     * available.
     */
    int themeColor = -1;
    /**
     * Set only when onToolbarSwatchReady receives a swatch other than -1; that colour then becomes
     * the background of the music_controls layout.
     */
    private int toolbarColor;

    /**
     * Replaced by applyColors, which runs at the end of onCreate and again from
     * onToolbarSwatchReady. It tints the play, pause, prev and next buttons, the title and time
     * labels, and the shuffle and repeat icons while those modes are on.
     */
    private int accentColor = -536870913;
    /**
     * Recomputed in applyColors from accentColor through the toolbar theme; it tints the shuffle
     * and repeat icons while those modes are off.
     */
    private int inactiveColor = -536870913;
    /**
     * Phase of the blink: each tick applies the current value to the time label and then flips it,
     * so consecutive ticks alternate between shown and hidden.
     */
    private boolean blinkVisible = false;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the Bundle, and the Stopped handling compares it with the no_track string before clearing
     * the title.
     */
    private String statusText;

    /**
     * Inflated once in onCreateDialog for dialog 2; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info description; restored after a rotation, and reset to 0
     * whenever fresh track info is loaded.
     */
    int trackInfoScrollY;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true for playlists that can be
     * expanded.
     */
    private boolean needRefreshAction;

    /**
     * True when Playlist.isExpandable says the resource arrays describe a playlist that must be
     * expanded by the playlist manager service, rather than built directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * True while the track-info dialog is open; its OK button and cancel listener clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Created when the activity is constructed, so it posts to the main thread; background fetch
     * callbacks use it to touch dialogs and fields.
     */
    private final Handler handler = new Handler();

    /**
     * The trackInfo strings fill the sections of dialog 2; a null or empty string hides that
     * section's heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose details are being fetched. It is set before showDialog(3), read by
     * onPrepareDialog to start the fetch, and cleared on success, failure or cancel.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Compared with a live item's url in isNewHtml to choose between a fresh metadata fetch and
     * showing empty metadata; saved and restored under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * The running details fetch; cancelled with interruption when the progress dialog is cancelled
     * or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;

    /**
     * When true, the next playlist hook-up (service connect or refreshList) starts track 0 and
     * then clears the flag; onCreate resets it to false.
     */
    private boolean refreshPending;

    /**
     * The playlist this screen shows. After onServiceConnected or a playlist broadcast it can be
     * the very object the service plays.
     */
    private Playlist playlist;


    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Views are looked up lazily and cached. onStop drops titleView and seekBar, so they are found
     * again in the next visible session.
     */
    private ImageButton pauseButton, playButton;
    private TextView titleView, totalTimeView, currentTimeView;
    private SeekBar seekBar;

    private static boolean sAutoplayEnabled = true;
    /**
     * Static, so all instances of this screen share one checker for isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();


    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Ringtone request in flight: 1 ringtone, 2 notification, 3 alarm, -1 none. It survives the
     * permission dialogs and the settings screen, and is cleared once the request finishes or is
     * refused.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist index of the track to use as a sound, paired with pendingRingtoneType; -1 when
     * nothing is pending.
     */
    private int pendingTrackIndex = -1;
    /**
     * Remembers a refresh spinner that was asked for before the options menu existed;
     * onCreateOptionsMenu applies it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;

    /**
     * Refresh action item; null until the menu is created, and null when needRefreshAction removed
     * it from the menu.
     */
    private MenuItem refreshMenuItem;

    /**
     * One Toast is reused so a new message replaces the visible text instead of queueing another
     * toast.
     */
    private Toast toast = null;

    /**
     * Background check of cache entries, started on each cache-service connect and cancelled in
     * onStop.
     */
    private CacheStatusTask cacheStatusTask;
    private AudioCacheService audioCacheService;
    private AudioCacheClient cacheClient;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop.
     * bindRequested covers the gap after bindService is called and before the connection arrives,
     * so onStart and playTrack do not bind twice.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Set from bindService's return value in onStart, so it is true while the connection is still
     * pending, not only once connected.
     */
    private boolean cacheServiceBound;
    private boolean retainingInstance;

    /**
     * Gate which context menu entries are offered and which selections are acted on; all start
     * enabled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the share action.
     */
    private boolean shareActionEnabled = true;

    /**
     * Display rotation read once in onCreate.
     */
    private int screenRotation = -1;


    private AudioService audioService;

    /**
     * On connect, reconciles playlists: an empty service playlist receives ours; if the service
     * already has the same playlist, ours is replaced by the service's object; a different
     * playlist in the service is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                IBinder binder) {
            // The binder must be a ServiceBinder whose serviceRef still holds the service; get()
            // returning null would fail at the next call on audioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Needs audioService assigned first, since updateSeekBar reads position and duration
            // from it.
            updateSeekBar();

            // A paused player blinks the time label.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Service has no tracks: hand it this playlist at index 0 without starting
                // playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopting the service's instance means current index and playback state read
                    // by the adapter are the service's own.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // A refresh that waited for the service starts the first track now.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Icons follow the saved modes, not the service's, because getShuffleMode and
            // getRepeatMode read preferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * On connect, points the cache service at this screen's cache file and starts a status pass
     * over the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            // Must run before the status task, which reads entries through hasItem and getItem.
            audioCacheService.switchCacheFile("Audio303003_cache.dat");

            // The activity field is filled before execute, since doInBackground reads everything
            // through it.
            cacheStatusTask = new CacheStatusTask();
            cacheStatusTask.activity = Audio303003.this;
            cacheStatusTask.execute();
        }

        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheClient = null;
        }
    };

    // Toggles the visibility of the current time label on each tick.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Runs on each BlinkTimer tick; does nothing until currentTimeView has been found.
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reconciles cache entries with files on disk and with what the player is doing, on a
     * background thread. It returns whether any entry changed so onPostExecute can redraw the
     * list.
     */
    final class CacheStatusTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * Must be set before execute; every access in the task goes through it.
         */
        Audio303003 activity;

        @Override
        protected Boolean doInBackground(Object[] args) {
            boolean changed = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // A cached flag is kept only when this check passes and the cached file still
                // exists.
                final boolean isWifi = CacheConditions.isStorageAvailable();
                // Gates starting downloads for QUEUED entries.
                final boolean isNetworkOk = CacheConditions.canDownload();

                if (activity.audioService != null) {
                    // samePlaylist is true when this activity's playlist
                    // matches the one the service holds. Only then does the service's current item
                    // count as one of ours.
                    boolean samePlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem cacheItem;

                    if (samePlaylist) {
                        cacheItem = activity.audioService.getCurrentItem();
                    } else {
                        // With a different playlist in the service, isCurrent is computed against
                        // AudioItem.empty() instead of a real item.
                        cacheItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++) {
                        // Checked on every item so cancel(true) from onStop ends the pass early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrent = item.matches(cacheItem);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem existingItem = activity.audioCacheService.getItem(uri);

                                // Example: an entry marked cached whose file path no longer exists
                                // is set uncached and counts as a change.
                                if (existingItem.cached) {
                                    boolean isCacheable = isWifi && activity.audioCacheService != null
                                            && uri != null && uri.length() > 0
                                            && (new File(activity.audioCacheService.getFilePath(uri))).exists();

                                    if (!isCacheable) {
                                        activity.audioCacheService.setCached(uri, false);

                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = existingItem.state;
                                // A queued entry starts downloading only with the network check
                                // passing, a downloadable item and no live stream.
                                if (state == CacheItem.CacheState.QUEUED) {
                                    if (isNetworkOk) {
                                        if (item.isDownloadable()
                                                && !item.liveInfo.isLive()) {
                                            activity.audioCacheService.download(item.url, false, false);
                                        }
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING)
                                        || (state == CacheItem.CacheState.STREAMING)) {
                                    // PLAYING or STREAMING is reset to STOPPED for every entry
                                    // except the service's current item in this same playlist.
                                    if (!samePlaylist || !isCurrent) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);

                                        changed = true;
                                    }
                                }
                            }

                            // The current item takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused; a stopped player leaves
                            // the entry as it was.
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);

                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);

                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);

                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player there is no current item, so only the cached-file
                    // check runs.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem existingItem = activity.audioCacheService.getItem(uri);

                                if (existingItem.cached) {
                                    boolean isCacheable = isWifi && activity.audioCacheService != null
                                            && uri != null && uri.length() > 0
                                            && (new File(activity.audioCacheService.getFilePath(uri))).exists();

                                    if (!isCacheable) {
                                        activity.audioCacheService.setCached(uri, false);

                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Boxed so onPostExecute can receive it as a Boolean.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!isCancelled()) {
                if ((changed == true) && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of parent activities come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    /**
     * Receives results broadcast for SetRingtoneService; both the RINGTONE_SET and ERROR actions
     * are matched, and neither branch does any work.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev638744.app785905.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev638744.app785905.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * True for a non-null string that differs from lastBadHtml; for example with lastBadHtml null
     * any non-null url gives true, and a null url always gives false.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && (!html.equals(lastBadHtml));
    }

    /**
     * Second step of setting a sound, after the write-settings check. It stores the request first
     * so the permission callback can find it; when permission is missing it asks, with an
     * explanation dialog when the system says one should be shown.
     */
    private void requestStoragePermission(final int type, final int index) {
        pendingRingtoneType = type;
        pendingTrackIndex = index;

        int grantStatus = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (grantStatus != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking again.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener confirmListener
                        = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is pendingRingtoneType, equal to type here, so
                                // onRequestPermissionsResult can map codes 1 to 3 back to
                                // ringtone, notification or alarm.
                                ActivityCompat.requestPermissions(Audio303003.this,
                                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRingtoneType );

                                break;

                            // showConfirmDialog wires this listener to both buttons, so the
                            // negative button lands here and drops the pending request.
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;

                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener
                        = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(message, confirmListener, cancelListener);
            } else {
                // No explanation needed: ask directly, using the type as request code.
                ActivityCompat.requestPermissions(this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        } else {
            // Permission already granted, so the ringtone can be saved right away.
            switch (type) {
                // Codes 1, 2 and 3 map to the RingtoneManager types; any other code sets nothing,
                // but the pending values are still cleared below.
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);

                    break;

                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);

                    break;

                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);

                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First step on devices that refuse system settings writes: sends the user to the system
     * screen that grants WRITE_SETTINGS for this package. The result returns to onActivityResult
     * with request code 50, which resumes with requestStoragePermission using the pending values.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingRingtoneType = type;
        pendingTrackIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener confirmListener
                = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI opens the permission screen for this app directly
                        // instead of the full list.
                        intent.setData(Uri.parse("package:com.mivorio.dev638744.app785905"));
                        startActivityForResult(intent, 50);

                        break;

                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;

                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener
                = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(message, confirmListener, cancelListener);
    }

    /**
     * Asks the playlist manager service to load the saved JSON copy; maxAge is in milliseconds,
     * and onCreate passes 0 while track info is shown or pending. The outcome arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        String action = "com.mivorio.dev638744.app785905.Audio303003.PlaylistManager.action.LOAD";
        Intent intent = new Intent(action, null, this, Audio303003_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.FILENAME", "Audio303003_playlist.json");
        intent.putExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Called when a stream metadata fetch finishes; may run off the main thread, so the dialog
     * work is posted to handler. The task and pending item are cleared first so the progress
     * dialog's cancel listener finds nothing to cancel.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // Removing the progress dialog, not just dismissing it, makes the next
                    // showDialog(3) build a fresh one with its cancel listener.
                    removeDialog(3);

                    // Compared by reference with what StreamMetadata.empty() returns; without
                    // metadata only the title is shown and the stream status section stays hidden.
                    if ((metadata == null) || (metadata == StreamMetadata.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String ls = System.getProperty("line.separator");
                        // Example: title "Song" and display text "On air" give "Song", a blank
                        // line, then "On air".
                        if (metadata.getDisplayText().length() > 0) {
                            trackInfoTitle = item.title + ls + ls + metadata.getDisplayText();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status counts as online.
                        String online = (metadata.status != 0) ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);
                        // Status, current and unique listeners, peak, maximum and bitrate, one per
                        // line, each through its string resource.
                        trackInfoShoutcast = online + ls
                                + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + ls
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + ls
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + ls + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // Stream items have no artist, album or year fields here, so those sections
                    // are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);

                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * New track info opens its dialog scrolled to the top.
     */
    static void resetTrackInfoState(Audio303003 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Nothing to do here: onPrepareDialog fills the track info view when dialog 2 is shown.
     */
    static void refreshTrackInfoView(Audio303003 activity) {
    }

    static void stopMetadataLoading(Audio303003 activity) {
        // Drops the references only; the task itself is not cancelled here.
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
    }

    /**
     * SHUFFLE keeps whatever drawable is showing and tints it with the accent colour; SEQUENTIAL
     * and any other mode reset the drawable and use the inactive colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton buttonView = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (buttonView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    buttonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    buttonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                    break;

                case SHUFFLE:
                    buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

                    break;

                default:
                    buttonView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    buttonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                    break;
            }
        }
    }

    /**
     * Applies the mode to both the local and the service playlist, updates the icon, persists the
     * mode name under PLAYLIST_MODE, and shows the optional confirmation toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String confirmMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Reorders the local list, so the adapter must redraw to show the new order.
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        Playlist servicePlaylist = audioService != null
                ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // The service's copy is shuffled only when hasSameOrder(playlist) is false or there is
            // no local playlist, so a list already in the local order is not shuffled a second
            // time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        // Same preferences file and keys that getShuffleMode and getRepeatMode read; commit writes
        // synchronously before returning.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev638744.app785905.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu callers pass null, so only the toolbar toggle shows a toast.
        if (confirmMessage != null && confirmMessage.length() > 0) {
            showToast(confirmMessage);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable; ONE_TRACK and ALL_TRACKS are tinted with the accent
     * colour, OFF and any other mode with the inactive colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView iconView = (ImageView) findViewById(R.id.indicator_repeat);

        if (iconView != null) {
            switch (repeatMode) {
                case OFF:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                    break;

                case ONE_TRACK:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

                    break;

                case ALL_TRACKS:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));

                    iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

                    break;

                default:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                    break;
            }
        }
    }

    /**
     * The service gets the mode through setRepeatMode, the local playlist through its field; then
     * the icon is updated and the name stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String confirmMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev638744.app785905.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        repeatMode.name());
                editor.commit();
            }
        }

        if (confirmMessage != null && confirmMessage.length() > 0) {
            showToast(confirmMessage);
        }
    }

    /**
     * Both buttons share confirmListener, which tells them apart by the which argument; back or a
     * touch outside goes to cancelListener.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener confirmListener,
            DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder
                = new android.support.v7.app.AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Pause shows only while playing and while the service holds this screen's playlist; otherwise
     * play shows. A player busy with another playlist shows play here.
     */
    private void updateControlVisibility(boolean playing) {
        playing = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The label is looked up on first use and cached; onStop does not clear it.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        String key = "Audio";
        return key.toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException,
     * so callers must pass one of the three constants.
     */
    private String getTypeLabel(int type) {
        String result;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return result;
    }

    /**
     * Moves the seek bar and time label once per second. It reschedules itself through
     * seekBar.postDelayed only while the service reports playing, so the loop ends on pause or
     * stop.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // The service reports -1 when it has no position; the label then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Empty or null messages are ignored; the shared toast is created on first use.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Passing -1 derives the accent from the foreground colour of the toolbar_theme attribute; any
     * other value is the accent itself. The inactive colour is then derived from the accent, and
     * both are pushed onto the controls.
     */
    private void applyColors(int swatchColor) {
        if (swatchColor == -1) {
            int THEME_RES_ID = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);
            // With no toolbar_theme resource the previous accent colour stays in place.
            if (THEME_RES_ID != 0) {
                accentColor = ThemeUtils.getForegroundColor(
                        ThemeUtils.getThemedContext(this, THEME_RES_ID));
            }
        } else {
            accentColor = swatchColor;
        }

        // Used as is when the theme lookup below finds no resource.
        inactiveColor = accentColor;

        int THEME_RES_ID = ThemeUtils.getAttrResourceId(this,
                R.attr.toolbar_theme);
        if (THEME_RES_ID != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, THEME_RES_ID),
                    accentColor);
        }

        ImageView iconView;

        iconView = (ImageView) findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        iconView = (ImageView) findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Last step of setting a sound. Checks in order: mounted external storage, a playlist, a valid
     * item, not a live stream, and telephony when the type is ringtone. Then SetRingtoneService
     * receives the item, folder path and type, and reports back by broadcast.
     */
    private void setRingtone(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == false) {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(type));

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();

            return;
        }

        AudioItem item = null;
        if (playlist != null) {
            // An invalid index leaves item null, which leads to the could-not-get-selected-item
            // toast below.
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            return;
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else if (item.liveInfo.isLive()) {
            String message = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else if (hasTelephony() == false && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
        } else {
            String folder = playlist.folderPath;

            Intent intent = new Intent(this, SetRingtoneService.class);

            intent.putExtra("com.mivorio.dev638744.app785905.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev638744.app785905.SetRingtoneService.AUDIO_FOLDER", folder);
            intent.putExtra("com.mivorio.dev638744.app785905.SetRingtoneService.RINGTONE_TYPE", type);

            startService(intent);
        }
    }


    /**
     * statusText is kept even when the view is absent, so the title can be restored from the
     * Bundle.
     */
    private void setTrackTitle(final String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Selects the track, hands the whole playlist to the service and sends its play action with
     * the index. If the service is not bound yet it is bound through the same intent. recyclerView
     * must already be set, as onCreate does.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter at the same index; nothing is sent without an adapter or
        // a bound service.
        AudioItem item = adapter != null ?
                adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            String action = audioService.getPlayAction();
            Intent intent = new Intent(action, null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev638744.app785905.extra.TRACK_INDEX", index);

            startService(intent);

            // Dropping the cached view makes updateSeekBar, which sets the title only when
            // titleView is null, read the new title from the service.
            titleView = null;

            // Before binding, the service is reached only through startService; updateSeekBar runs
            // later in onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }


    /**
     * Rebuilds the playlist from the resource arrays through the manager service. An empty
     * playlist carrying the key, modes and class name is handed over first, then the EXPAND intent
     * with the array ids is sent. The result returns as PLAYLIST_EXPANDED or ERROR, and the
     * refresh spinner runs until then.
     */
    private void expandPlaylist() {
        final int FILES_RES_ID = R.array.Audio303003_track_files;
        final int TITLES_RES_ID = R.array.Audio303003_track_titles;
        final int DESCRIPTIONS_RES_ID = R.array.Audio303003_track_descriptions;
        final int TYPES_RES_ID = R.array.Audio303003_track_types;
        final String STORE_KEY = "Audio303003/playlist_785905_638744_303003";
        final Playlist.ShuffleMode SHUFFLE_MODE = getShuffleMode();
        final Playlist.RepeatMode REPEAT_MODE = getRepeatMode();

        String action = "com.mivorio.dev638744.app785905.Audio303003.PlaylistManager.action.EXPAND";
        Intent intent = new Intent(action, null,
                getApplicationContext(), Audio303003_PlaylistManager.class);

        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.playlistKey = STORE_KEY;
        playlistBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
        playlistBuilder.shuffleMode = SHUFFLE_MODE;
        playlistBuilder.repeatMode = REPEAT_MODE;
        playlistBuilder.className = this.getClass().getName();

        // Set before the intent is sent, so the manager has this playlist when it handles EXPAND.
        Audio303003_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.FILES_RES_ID", FILES_RES_ID);
        intent.putExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.TITLES_RES_ID", TITLES_RES_ID);
        intent.putExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.DESCRIPTIONS_RES_ID", DESCRIPTIONS_RES_ID);
        intent.putExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.TRACK_TYPES_RES_ID", TYPES_RES_ID);
        intent.putExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.FILENAME", "Audio303003_playlist.json");
        // Asks the manager to write the JSON copy after expanding, so a later loadPlaylist can use
        // it.
        intent.putExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);


        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter once, later only swaps its playlist, then scrolls to the listIndex
     * stored by savePosition. A pending refresh starts track 0 only when the service is stopped,
     * or paused on another playlist.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio303003);

                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter =
                        (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (refreshPending && playlist != null && audioService != null) {
                boolean isPlaylistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());

                // Example: the service paused on this same playlist keeps its place; paused on a
                // different playlist, it switches to track 0 here.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isPlaylistLoaded)) {
                    playTrack(0);
                }

                refreshPending = false;
            }
        }
    }

    /**
     * Preferences win, defaulting to OFF when no key is stored. valueOf throws for an unknown name
     * and never returns null, so the fallbacks below run only when prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev638744.app785905.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode under PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev638744.app785905.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, plus playback state and current track when a playlist
     * exists. -1, when no row is fully visible, is stored as 0 so refreshList always scrolls to a
     * valid start.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping its current track. It
     * returns without change when the service holds an unrelated playlist. Callers assign the
     * playlist field first, so playlist and newPlaylist are the same object here.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // An identical playlist needs no index recovery; only the playback state is
                // carried over.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Keep the track that the service is currently on selected in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it still points at the service's
                    // current item; otherwise the item is searched in the new list, by item first
                    // and then by url.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            // Example: the playing item moved from index 2 to 5 after expanding,
                            // so the lookup finds 5; if neither lookup finds it, index stays -1
                            // and is not applied.
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes the live playback state, so the adapter shows playing or
                // paused correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }


    /**
     * True only when the service is bound, a playlist exists, and the service's playlist is the
     * same playlist as this one.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 no runtime grant exists for writing system settings, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Without the menu item yet, the request is remembered in startProgressWhenReady for
     * onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);

            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar again each call. It is enabled only while the service plays this
     * playlist; once prepared it gets the duration as max, the current position and both time
     * labels, and the progress loop starts if playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // Only a fresh view, after onStop or playTrack dropped it, gets its title from
                    // the service.
                    if (titleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.formatTime(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on every call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {
                        // Only user drags seek. Updates from progressUpdater and broadcasts also
                        // change progress but arrive with fromUser false.
                        if (fromUser == true && audioService != null) {
                            // Seeks only while the service still plays this playlist; the label
                            // follows the thumb either way.
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.formatTime(progress));
                        }
                    }
                });

                // Reached only when the service plays this playlist, so visibility follows its
                // isPlaying state.
                updateControlVisibility(audioService.isPlaying());
            } else {
                // Another playlist or no service: the bar cannot be dragged.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Hands the current playlist to the manager and asks it to write the JSON file; the
     * PLAYLIST_SAVED answer needs no work here.
     */
    private void savePlaylist() {
        String action = "com.mivorio.dev638744.app785905.Audio303003.PlaylistManager.action.SAVE";
        Intent intent = new Intent(action, null,
                this, Audio303003_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.FILENAME", "Audio303003_playlist.json");

        Audio303003_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Applies player broadcasts to the controls. Every broadcast is ignored unless the service
     * holds this screen's playlist, so a player busy elsewhere does not move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev638744.app785905.broadcast.STATE_CHANGED".equals(action)) {
                String stateName =
                        intent.getStringExtra("com.mivorio.dev638744.app785905.extra.STATE");
                intent.getIntExtra("com.mivorio.dev638744.app785905.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or not a PlaybackState name.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                // A new track is loading: show its title and the pause button, stop blinking, and
                // reset progress to 0:00.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    updateControlVisibility(true);

                    if (blinkTimer != null && currentTimeView != null) {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");

                    break;

                // updateSeekBar sets max and position and starts the one-second progress loop.
                case Playing:
                    updateSeekBar();
                    updateControlVisibility(true);

                    if (blinkTimer != null && currentTimeView != null) {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    break;

                // Paused shows play and starts the blinking time label.
                case Paused:
                    updateControlVisibility(false);

                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }

                    break;

                case Stopped:
                    // onStop drops seekBar, so it may need finding again here.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updateControlVisibility(false);

                    // In the stopped state the 0:00 label stays shown.
                    if (blinkTimer != null && currentTimeView != null) {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    // Example: with statusText "Song", the title is cleared; when it already shows
                    // the no_track text it is left alone.
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }

                    break;

                default:

                    break;
                }

                // Every state change redraws the list so rows show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev638744.app785905.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are skipped until the seek bar has been found; a missing extra
                // reads as 0.
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra("com.mivorio.dev638744.app785905.extra.SEEK_POSITION",
                                    0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.formatTime(position));
                }
            } else if ("com.mivorio.dev638744.app785905.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.mivorio.dev638744.app785905.extra.NOW_PLAYING_TEXT");
                boolean skipNotify = false;

                // Empty text becomes the no_track string. Non-empty text that arrives while the
                // player is stopped clears a title other than no_track instead of showing it.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState state =
                                audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                skipNotify = true;

                                setTrackTitle("");
                            }
                        }
                    }
                }

                if (!skipNotify) {
                    setTrackTitle(nowPlayingText);
                }
            } else if ("com.mivorio.dev638744.app785905.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev638744.app785905.broadcast.ERROR".equals(action)) {
                // Playback errors replace the track title; a missing message changes nothing.
                String errorMessage =
                        intent.getStringExtra("com.mivorio.dev638744.app785905.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio303003_activity_title);
    }

    /**
     * Code 50 returns from the write-settings screen. If writing is now allowed, the pending
     * request moves on to the storage permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Transport buttons. Play, pause and stop need the bound service. Prev and next move the
     * service when it plays this playlist, and otherwise only move the local selection.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this playlist to the service, taking it over from any
                    // other playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    String action = audioService.getPlayAction();
                    Intent intent = new Intent(action, null,
                            Audio303003.this, audioService.getClass());
                    // Starts at the playlist's current index, or 0 without a playlist.
                    intent.putExtra("com.mivorio.dev638744.app785905.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev638744.app785905.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    String action = audioService.getPauseAction();
                    Intent intent = new Intent(action, null,
                            Audio303003.this, audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null,
                            Audio303003.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Not our playlist in the service: step the highlighted track locally and redraw.
                if (!isPlayingPlaylist()) {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio303003.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    String action = audioService.getPrevAction();
                    Intent intent = new Intent(action, null,
                            Audio303003.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.next) {
                if (!isPlayingPlaylist()) {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio303003.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    String action = audioService.getNextAction();
                    Intent intent = new Intent(action, null,
                            Audio303003.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE from the stored mode and confirms with a
                // toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;

                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;

                        setRepeatMode(repeatMode, getString(
                                R.string.repeating_current_song));

                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;

                        setRepeatMode(repeatMode, getString(
                                R.string.repeating_all_songs));

                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;

                        setRepeatMode(repeatMode, getString(
                                R.string.repeat_is_off));

                        break;
                }
            }
        }
    }


    /**
     * Rows report a negative position when none applies; those are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position >= 0) {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's item id is the row position and its group id the action: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. onContextItemSelected switches on the group and reads the
     * index from the id. Ringtone is offered only with telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group ids choose the action and the item id carries the track index; an id of -1 and unknown
     * groups go to the superclass. Ringtone, notification and alarm start at the write-settings
     * step or, when writing is already allowed, at the storage permission step.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;

        int id = item.getItemId();

        if (id != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }

                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }

                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }

                    break;

                // Shares a text about the chosen track through the system chooser for ACTION_SEND.
                case 4:
                    if (shareMenuEnabled) {
                        Intent sendIntent;

                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(id);

                            if (item2 != null) {
                                String messageText = buildNowPlayingText(item2);

                                // An empty text falls back to listening to the app's display name
                                // for themeColor.
                                if (messageText.length() == 0) {
                                    messageText = getString(R.string.listening_to,
                                            AppColors.getDisplayName(this, themeColor));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();

                                sendIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                            sendIntent = null;
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }

                    break;

                // Shows the progress dialog; onPrepareDialog then starts the fetch for
                // pendingTrackInfoItem.
                case 6:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(id);

                        if (item2 != null) {
                            item2.liveInfo.isLive();

                            pendingTrackInfoItem = item2;

                            showDialog(3);
                        }
                    }

                    break;

                // Download and play. A bound cache service downloads directly; otherwise the
                // service is started with a DOWNLOAD intent with AUTOPLAY true. Live and
                // non-downloadable items are skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(id);

                        if (item2 != null && item2.isDownloadable() && !item2.liveInfo.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item2.url, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev638744.app785905.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev638744.app785905.extra.FROM_URI", item2.url);
                                intent.putExtra("com.mivorio.dev638744.app785905.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    break;

                // Same as group 11 but without playing after the download.
                case 12:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(id);

                        if (item2 != null && item2.isDownloadable() && !item2.liveInfo.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item2.url, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev638744.app785905.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev638744.app785905.extra.FROM_URI", item2.url);
                                intent.putExtra("com.mivorio.dev638744.app785905.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    break;

                // Cancelling needs the bound cache service; with none, nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item2 = playlist.getItem(id);

                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.url);
                        }
                    }

                    break;

                case 14:
                    playTrack(id);

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;

                case 15:
                    playTrack(id);

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;

                // Pause applies only when the chosen row is the current track of the playlist the
                // service is playing.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass()));
                    }

                    break;

                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass()));
                    }

                    break;

                // Rewind to the start. The current track of this playlist in the service seeks the
                // player to 0; the cache's stored position is reset to 0 for any track when the
                // cache service is bound.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setSeekPosition(playlist.getItemUrl(id), 0);
                            }

                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setSeekPosition(playlist.getItemUrl(id), 0);

                            changed = true;
                        } else {
                            changed = false;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;

                // Deletes the cached file, directly or through a DELETE intent when the cache
                // service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(id);

                        if (item2 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item2.url);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev638744.app785905.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev638744.app785905.extra.FROM_URI", item2.url);
                                startService(intent);
                            }
                        }
                    }

                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Builds the share text: title, then album, artist and year in parentheses, then the url when
     * the item asks for it. Example: title "Song", album "Album", artist "Band" gives "Song
     * (Album, Band)". Without a title only the url is used. The result is always wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackTitle = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                trackTitle = item.title;

                String albumText = item.album;
                String artistText = item.artist;
                String yearText = item.year;

                boolean hasAlbum = albumText != null
                        && albumText.length() > 0;
                boolean hasArtist = artistText != null
                        && artistText.length() > 0;
                boolean hasYear = yearText != null
                        && yearText.length() > 0;

                // Parts are comma-separated in the order album, artist, year, and the parentheses
                // appear only when at least one is present.
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";

                    if (hasAlbum) {
                        trackTitle += albumText;

                        if (hasArtist) {
                            trackTitle += ", " + artistText;
                        }

                        if (hasYear) {
                            trackTitle += ", " + yearText;
                        }
                    } else if (hasArtist) {
                        trackTitle += artistText;

                        if (hasYear) {
                            trackTitle += ", " + yearText;
                        }
                    } else if (hasYear) {
                        trackTitle += yearText;
                    }

                    trackTitle += ")";
                }

                if (item.shouldShareUrl()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }

                    trackTitle += item.url;
                }
            } else {
                String uri = item.url;
                trackTitle = uri != null && uri.length() > 0 ? item.url : "";
            }
        }

        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Builds the screen. It inflates the music controls, wires the click listeners, sets up the
     * list and restores saved dialog state. Then it obtains the playlist in one of three ways:
     * wait for a manager job already running, ask the manager to load the JSON copy, or build
     * directly from resources.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setToolbarTitle(R.string.Audio303003_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with its own layout id instead of the stub's id.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();

            // Hides the stub when inflation yields no view.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }


        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button;

        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout when only items change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppColors.getThemeColor(this);
        }

        refreshPending = false;

        // Restores track-info dialog content and flags after a configuration change or process
        // restart.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The manager is already busy, so no second request is sent; its result reaches the
        // receiver registered in onStart.
        if (Audio303003_PlaylistManager.isLoadingOrExpanding(this)) {
            // On a first launch the flags are computed here; after a restore they came from the
            // Bundle.
            if (savedInstanceState == null) {
                final int FILES_RES_ID = R.array.Audio303003_track_files;
                final int TYPES_RES_ID = R.array.Audio303003_track_types;

                playlistExpandable = Playlist.isExpandable(this,
                        TYPES_RES_ID,
                        FILES_RES_ID);
                needRefreshAction = playlistExpandable;
            }

            if (Audio303003_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            final int FILES_RES_ID = R.array.Audio303003_track_files;
            final int TITLES_RES_ID = R.array.Audio303003_track_titles;
            final int DESCRIPTIONS_RES_ID = R.array.Audio303003_track_descriptions;
            final int TYPES_RES_ID = R.array.Audio303003_track_types;

            playlistExpandable = Playlist.isExpandable(this,
                    TYPES_RES_ID,
                    FILES_RES_ID);

            if (playlistExpandable) {
                // Reload right away while track info is shown or pending, otherwise allow a day-old copy.
                final long MAX_AGE_MILLISECS = (showingTrackInfo
                        || (pendingTrackInfoItem != null)) ? 0 : (24 * 60 * 60 * 1000);

                // Expanding playlists always offer the refresh action.
                needRefreshAction = true;

                loadPlaylist(MAX_AGE_MILLISECS);
            } else {
                // A plain playlist is built synchronously from the four arrays, with the stored
                // modes, and shown at once.
                final String STORE_KEY = "Audio303003/playlist_785905_638744_303003";

                Playlist.Builder playlistBuilder = new Playlist.Builder(Audio303003.this);

                playlistBuilder.playlistKey = STORE_KEY;
                Playlist.Builder resourceBuilder = playlistBuilder.fromResources(Audio303003.this,
                        FILES_RES_ID,
                        TITLES_RES_ID,
                        DESCRIPTIONS_RES_ID,
                        TYPES_RES_ID);
                resourceBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = this.getClass().getName();
                playlist = resourceBuilder.build();

                refreshList();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            screenRotation = display.getRotation();
        }

        // Colours from the toolbar theme until onToolbarSwatchReady supplies real ones.
        applyColors(-1);
    }


    /**
     * Dialog 2 shows track details from the trackInfo fields; dialog 3 is the indeterminate
     * progress dialog shown while details are fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder
                        = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Closing by OK or cancel clears the flag so onSaveInstanceState
                                // records the dialog as closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                d = builder.create();

                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                d = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the wait stops the running fetch and removes the dialog so the next
                // request builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });

                break;

            default:
                d = super.onCreateDialog(id);

                break;
        }

        return d;
    }

    /**
     * The share action is shown as a toolbar icon or removed. The refresh item is kept only for
     * expandable playlists, and a spinner requested before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any details fetch so its callbacks find no pending item, and drops the service
     * reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;
    }

    /**
     * Refresh saves the scroll position and re-expands. Share builds text from the prepared
     * service, or else from the playlist's current track, and falls back to the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = false;

        switch (menuItem.getItemId()) {
            case R.id.refresh:
                savePosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                result = true;

                break;

            case R.id.stop:
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null,
                            Audio303003.this, audioService.getClass());
                    startService(intent);
                }

                result = true;

                break;

            case R.id.share:
                String messageText = "";

                // A prepared service gives its track title plus, when the item asks for it, the
                // url; the no_track placeholder is not used as text.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getTrackTitle();

                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        messageText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        if (item.shouldShareUrl()) {
                            if (messageText.length() > 0) {
                                messageText += " ";
                            }

                            messageText += item.url;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
                        messageText = buildNowPlayingText(item);
                    }
                }

                if (messageText == null || messageText.length() == 0) {
                    messageText = getString(R.string.listening_to, AppColors.getDisplayName(this, themeColor));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);

                result = true;

                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    result = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    result = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    result = true;
                }

                break;

            case R.id.goto_current_track:
                Toast.makeText(Audio303003.this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                result = true;

                break;
        }

        return result || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        // Scroll position and current track are stored each time the screen leaves the foreground.
        super.onPause();

        savePosition();

        retainingInstance = false;
    }

    /**
     * Dialog 2: fills each section and hides the heading, line and text of any empty one, then
     * restores the description scroll. Dialog 3: starts the fetch for pendingTrackInfoItem, using
     * a metadata task for live streams and an asset or file task otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posted so the scroll runs after the new description text has been
                            // laid out.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            if (pendingTrackInfoItem != null) {
                final AudioItem item = pendingTrackInfoItem;

                // Live streams have no tags to read; their details come from stream metadata.
                if (item.liveInfo.isLive()) {
                    // When isNewHtml is false no request is made and the dialog opens with empty
                    // metadata.
                    if (isNewHtml(item.url)) {
                        pendingTrackInfoItem = item;

                        final Audio303003_AudioResultListener resultListener = new Audio303003_AudioResultListener(this, item);
                        TaskListener callback =
                                new TaskListener() {
                                    @Override
                                    public void onSuccess(final Object metadata) {
                                        resultListener.onMetadata((StreamMetadata) metadata);
                                    }

                                    @Override
                                    public void onFailure(Object error) {
                                        resultListener.onError(item.url, (Integer) error);
                                        final String errorMessage = getString(R.string.unable_to_get_track_info);
                                        trackInfoTask = null;
                                        pendingTrackInfoItem = null;

                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                public void run() {
                                                    trackInfoTitle = item.title;
                                                    trackInfoAlbum = "";
                                                    trackInfoArtist = "";
                                                    trackInfoYear = "";
                                                    trackInfoShoutcast = "";
                                                    trackInfoDescription = item.description;
                                                    trackInfoScrollY = 0;

                                                    showingTrackInfo = true;

                                                    removeDialog(3);

                                                    if (errorMessage != null) {
                                                        trackInfoShoutcast = errorMessage;
                                                    }

                                                    showDialog(2);

                                                    isNewHtml(item.url);
                                                }
                                            });
                                        }
                                    }
                                };

                        // Kept in trackInfoTask so cancelling the progress dialog can stop it.
                        MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                        trackInfoTask = fetchTask;

                        fetchTask.execute(new String[]{ item.url });
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;

                    final Audio303003_AudioInfoListener infoListener = new Audio303003_AudioInfoListener(this, item);
                    TaskListener callback = new TaskListener() {
                        @Override
                        public void onSuccess(final Object trackInfo) {
                            infoListener.onTrackInfo((TrackInfo) trackInfo);
                        }

                        @Override
                        public void onFailure(Object errorMessage) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Audio303003_AudioInfoFailRunnable(Audio303003.this));
                            }
                        }
                    };

                    // Assets are opened as a file descriptor. Example: folder "tracks" and url
                    // "a.mp3" give "tracks/a.mp3"; an empty or null folder leaves the url as the
                    // path.
                    if (item.isAsset()) {
                        AssetFetchTask fetchTask = new AssetFetchTask(callback);
                        trackInfoTask = fetchTask;

                        AssetFileDescriptor afd = null;

                        try {
                            String fileName = item.url;
                            String folder = playlist.folderPath;

                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }

                            afd = getAssets().openFd(fileName);

                            fetchTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Audio303003_AudioLoadRunnable(Audio303003.this, item));
                            }
                        }
                    } else {
                        // Any other item is read from its url by a file-based task.
                        FileTrackInfoTask fetchTask = new FileTrackInfoTask(callback);
                        trackInfoTask = fetchTask;

                        fetchTask.execute(new String[] { item.url });
                    }
                }
            } else {
                // Nothing to fetch, for example after a restore without a saved item: just remove
                // the progress dialog.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Ticks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null) {
            SubMenu submenu = shuffleMenuItem.getSubMenu();

            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem shuffleItem = submenu.findItem(shuffleItemId);

                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null) {
            SubMenu submenu = repeatMenuItem.getSubMenu();

            if (submenu != null) {
                int repeatItemId;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;

                        break;

                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;

                        break;

                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;

                        break;

                    default:
                        repeatItemId = R.id.repeat_mode_off;

                        break;
                }

                MenuItem repeatItem = submenu.findItem(repeatItemId);

                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the ringtone types used as request codes; a grant sets that sound for the
     * pending track. The pending request is cleared after any code, including those handed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            final String permissions[], final int[] grantResults) {

        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Expandable playlists are refreshed on return: an EXPANDED status repeats the expansion, a
     * SAVED status reloads the JSON copy up to one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);

            PlaylistStatus status = Audio303003_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info dialog content and flags. The scroll offset is read from the live view
     * so the description reopens where it was.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player and cache services, registers the three receivers, then refreshes the seek
     * bar. Each step is skipped when already done, so an onStart without an onStop between does
     * not register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start so a preference change takes effect on return.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent startIntent = new Intent("com.mivorio.dev638744.app785905.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev638744.app785905.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            Intent cacheIntent = new Intent("com.mivorio.dev638744.app785905.AudioCache.action.START", null,
                    this, AudioCacheService.class);
            cacheServiceBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev638744.app785905.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev638744.app785905.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev638744.app785905.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev638744.app785905.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev638744.app785905.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev638744.app785905.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev638744.app785905.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev638744.app785905.Audio303003.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev638744.app785905.Audio303003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev638744.app785905.Audio303003.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev638744.app785905.Audio303003.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev638744.app785905.Audio303003.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It stops the
     * cache pass, unbinds both services, unregisters the receivers and drops the cached views, so
     * onStart starts from a clean state.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio303003_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Both flags are reset so the next onStart binds again. A bind still waiting for its
        // connection is let go as well.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            // The reference is dropped with the binding so later calls check for null instead of
            // using an unbound service.
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * A real swatch colours the controls bar; accentColor, or -1 for the theme's colour, recolours
     * the controls through applyColors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout toolbarLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (toolbarLayout != null) {
                toolbarLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED adopt its playlist, keep the stored
     * modes, pass it to the service and redraw. NOT_LOADED triggers an expansion. An ERROR during
     * expansion stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev638744.app785905.Audio303003.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist before it is replaced: the service takes the
                // new list only if it had none or was playing the same one.
                boolean shouldPlay = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Stored modes are read before the swap and written onto the new playlist, so
                // loading never changes the user's shuffle or repeat choice.
                Playlist.RepeatMode prevRepeatMode = getRepeatMode();
                Playlist.ShuffleMode prevShuffleMode = getShuffleMode();

                Playlist loadedPlaylist =
                        Audio303003_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;

                    applyPlaylistToService(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(Audio303003.this.getRepeatMode());

                    // Writes the loaded playlist back so the JSON copy matches what is shown.
                    savePlaylist();

                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // A player already paused on this playlist resumes blinking after the reload.
                    if (audioService != null
                            && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev638744.app785905.Audio303003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev638744.app785905.Audio303003.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean shouldPlay = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode prevRepeatMode = getRepeatMode();
                Playlist.ShuffleMode prevShuffleMode = getShuffleMode();

                Playlist expandedPlaylist =
                        Audio303003_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;

                    applyPlaylistToService(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops whether or not the manager returned a playlist.
                hideRefreshAction();
            } else if ("com.mivorio.dev638744.app785905.Audio303003.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev638744.app785905.Audio303003.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // valueOf throws for a name that is not a PlaylistStatus; only ERROR_EXPANDING
                    // needs work, stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();

                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
}
