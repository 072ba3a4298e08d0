/*
 * Screen that plays one fixed set of audio tracks through a bound playback service, with a seek
 * bar, elapsed and total times, play and pause controls, and shuffle and repeat toggles. Each
 * track row has a context menu for track info, for setting the file as a ringtone, notification or
 * alarm sound, for sharing, and for cache actions. onStart binds the playback and cache services
 * and registers three broadcast receivers, and onStop releases all of them, so the service fields
 * are usable only between those two calls. The playlist is built straight from resource arrays,
 * or, when it is expandable, it is loaded or expanded by a separate playlist manager service. That
 * service reports back through PlaylistManagerReceiver, which passes the list to the playback
 * service and to the adapter. Shuffle and repeat modes are kept in shared preferences and read
 * back each time they are needed.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

public class Audio303002 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * Track whose info is being fetched. It is set before showDialog(DIALOG_PROGRESS) because
   * onPrepareDialog reads it to start the fetch. It is saved as "GettingTrackInfo", so a recreated
   * activity knows that a fetch was in progress.
   */
  AudioItem pendingItem;
  /**
   * The running info fetch, kept so the progress dialog's cancel listener and onDestroy can cancel
   * it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * A live stream url equal to this value skips the metadata fetch, and the dialog opens with
   * empty metadata (see isNewHtml). It is saved and restored under "LastBad7Html".
   */
  volatile String lastBadHtml;
  /**
   * True while the track info dialog is meant to be visible. The dialog's OK button and its cancel
   * both clear it, and onPrepareDialog fills the dialog only while it is true. In onCreate it also
   * picks a zero max age for the playlist load.
   */
  boolean showingTrackInfo;
  /**
   * Each of these three receiver fields is non-null exactly while that receiver is registered.
   * onStart registers a receiver only when its field is null, and onStop unregisters it and nulls
   * the field.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Started each time the cache service connects and cancelled in onStop, so at most one
   * reconciliation runs per start.
   */
  private PlaylistCacheTask cacheSyncTask;
  private AudioCacheService cacheService;
  /**
   * When true, the next service connection or refreshAdapter call starts track 0 and clears the
   * flag. onCreate resets it to false.
   */
  private boolean pendingDisplayRefresh;
  /**
   * Set when the framework keeps a non-configuration instance across a restart, and cleared again
   * in onPause.
   */
  private boolean retainingInstance;
  protected LinearLayoutManager layoutManager;
  protected RecyclerView recyclerView;
  /**
   * Remembers that the refresh spinner was asked for before the options menu existed.
   * onCreateOptionsMenu applies it once refreshMenuItem is found.
   */
  private boolean progressWhenReady;
  /**
   * Decides whether the options menu keeps its refresh item. It is true only for expandable
   * playlists.
   */
  private boolean refreshNeeded;
  private Playlist playlist;
  private Toast toast = null;
  /**
   * accentColor tints the active controls and tintColor tints inactive indicators. Both start at a
   * fixed value until applyColors replaces them from the theme or the toolbar swatch.
   */
  private int accentColor = 0xdfffffff, tintColor = 0xdfffffff;

  /**
   * -1 means the theme color has not been read yet. onCreate fills it, and the share fallback text
   * uses it through AppColors.getDisplayName.
   */
  int defaultColor = -1;

  private boolean shareAllowed = true;
  private boolean shareMenuShown = true;
  private TextView titleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private SeekBar seekBar;
  private int toolbarColor;
  /**
   * Holds the result of bindService, so it becomes true as soon as the bind is accepted, before
   * onServiceConnected runs; cacheService can still be null while this is true.
   */
  private boolean cacheBound;
  private AudioCacheClient cacheRequest;
  private boolean ringtoneAllowed = true;
  private boolean playlistExpandable;
  private boolean alarmAllowed = true;
  private boolean notificationAllowed = true;
  private boolean blinkVisible = false;
  private ImageButton pauseButton;
  private ImageButton playButton;
  /**
   * serviceBinding means bindService was called and the connection may still be pending;
   * serviceBound means onServiceConnected has run. onStart binds only when both are false, so the
   * connection is never bound twice.
   */
  private boolean serviceBinding = false;
  private boolean serviceBound = false;
  /**
   * Null until the options menu is built, and set back to null when the refresh item is removed.
   * showRefreshAction falls back to progressWhenReady in that case.
   */
  private MenuItem refreshMenuItem;
  private View trackInfoView;
  String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
  int trackInfoScrollY;
  /**
   * Last text put into the title view. Stopped-state handling compares it with the no_track string
   * to decide whether to blank the title, and it is saved across recreation.
   */
  private String statusText;
  private int lastRotation = -1;
  /**
   * Pending permission flow: the request code (ringtone, notification or alarm) and the playlist
   * index it targets. -1 in both means nothing is pending. The values survive the round trips
   * through the write-settings screen and the system permission dialog.
   */
  private int permissionRequestCode = -1;
  private int permissionRequestIndex = -1;
  private static boolean firstRunPending = true;
  /**
   * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
   * can be reached.
   */
  private static ParentChecker parentChecker = new ParentChecker();
  private AudioService audioService;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Created while the activity is constructed on the main thread, so runnables posted from
   * background callbacks run on the UI thread.
   */
  private final Handler handler = new Handler();

  /**
   * Dialog ids for showDialog and onCreateDialog. They are a separate namespace from the menu
   * group ids below, so DIALOG_TRACK_INFO and GROUP_NOTIFICATION_SOUND can both be 2.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_PROGRESS = 3;
  /**
   * Context menu group ids. A menu item's group picks the action and its item id carries the
   * playlist index (see onCreateTrackContextMenu and onContextItemSelected).
   */
  private static final int GROUP_TRACK_INFO = 6;
  private static final int GROUP_CACHE_DOWNLOAD_AND_PLAY = 11;
  private static final int GROUP_CACHE_DOWNLOAD = 12;
  private static final int GROUP_CACHE_CANCEL_DOWNLOAD = 13;
  private static final int GROUP_CACHE_PLAY_ONLINE = 14;
  private static final int GROUP_CACHE_PLAY_CACHED = 15;
  private static final int GROUP_CACHE_PAUSE = 16;
  private static final int GROUP_CACHE_STOP = 17;
  private static final int GROUP_CACHE_REMAIN_PRECACHED = 18;
  private static final int GROUP_CACHE_DELETE_FILE = 19;
  private static final int GROUP_RINGTONE = 1;
  private static final int GROUP_NOTIFICATION_SOUND = 2;
  private static final int GROUP_ALARM_SOUND = 3;
  private static final int GROUP_SHARE = 4;
  /**
   * The request codes that requestStoragePermission tells apart.
   */
  private static final int PERMISSION_REQUEST_RINGTONE = 1;
  private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
  private static final int PERMISSION_REQUEST_ALARM = 3;
  /**
   * Request code for the system write-settings screen; onActivityResult matches it to resume the
   * pending sound-setting flow.
   */
  private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
  /**
   * Player type extra sent with play and start intents to the audio service.
   */
  private static final int TYPE_PLAY = 0;

  /**
   * Reconciles the activity with the playback service once the bind completes. The service's
   * playlist wins when it is the same list, so the row states and the current index reflect what
   * is actually playing.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder)
    {
      // The binder carries a reference to the service object, which becomes the field every other
      // method uses.
      ServiceBinder sb = (ServiceBinder)binder;
      audioService = (AudioService)sb.serviceRef.get();
      serviceBound = true;
      // Runs after audioService is set, because refreshPlaybackUi reads it to enable the seek bar
      // and fill in the times.
      refreshPlaybackUi();
      // A paused service starts the blinker, the same as the Paused branch of AudioServiceReceiver.
      if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
      {
        if(blinker != null)
        {
          blinker.start();
        }
      }
      if(playlist != null && audioService != null)
      {
        Playlist aPlaylist = audioService.getPlaylist();
        // A service with no playlist, or an empty one, receives this screen's list without
        // autoplay, so binding alone does not start playback.
        if(aPlaylist == null || aPlaylist.size() == 0)
        {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }
        else if(playlist.isSamePlaylist(aPlaylist))
        {
          playlist = aPlaylist;
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
          if(a != null)
          {
            a.setPlaylist(aPlaylist);
          }
        }
        // A track start deferred until the service existed is carried out now.
        if(pendingDisplayRefresh)
        {
          playTrack(0);
          pendingDisplayRefresh = false;
        }
      }
      // Icons follow the stored preferences, which may differ from the service's modes.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0)
    {
      // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * When the cache service connects, it selects this screen's cache file and starts a background
   * pass that syncs the cache flags with the playlist.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder)
    {
      ServiceBinder sb = (ServiceBinder)binder;
      cacheService = (AudioCacheService)sb.serviceRef.get();
      cacheBound = true;
      // Must come before the sync task runs, because the task's hasItem and getItem lookups read
      // the selected file's entries.
      cacheService.switchCacheFile("Audio303002_cache.dat");

      cacheSyncTask = new PlaylistCacheTask();
      // The task reaches the activity's fields through this reference, since it runs off the UI
      // thread.
      cacheSyncTask.activity = Audio303002.this;
      cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0)
    {
      // cacheService is left set here; onStop is where it is cleared after unbinding.
      cacheBound = false;
      cacheRequest = null;
    }
  };

  /**
   * Each tick flips the elapsed time view between visible and invisible, so the time blinks while
   * paused. The Paused state starts it, and Preparing, Playing and Stopped stop it and force the
   * view visible. Trace: blinkVisible false gives INVISIBLE and then flips to true, so the next
   * tick shows it.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    public void run()
    {
      if (currentTimeView != null)
      {
        if (blinkVisible)
        {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else
        {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Polls the service position once a second while it plays, updating the seek bar and the elapsed
   * time. It schedules itself again only while isPlaying() is true, so it stops after pause or
   * stop. A position of -1 shows "0:00".
   */
  private Runnable seekUpdater = new Runnable()
  {
    public void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int position = audioService.getPosition();
          if (position == -1)
          {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          else
          {
            seekBar.setProgress(position);
            setCurrentTime(format(position));
          }
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(this, 1000);
          }
        }
      }
    }
  };

  /**
   * Builds the share text for a track. A title is followed by the non-empty artist, album and year
   * in parentheses, joined by commas. Trace: title "Song", artist "A", no album, year "1999" gives
   * "Song (A, 1999)"; with only the album "B" it gives "Song (B)". With no title the url is used
   * alone, without parentheses. The result always passes through the listening_to string, even
   * when it is empty.
   */
  private String buildNowPlayingText(AudioItem item)
  {
    String result;
    if (item == null)
      result = "";
    else
    {
      result = item.title;

      // A missing title falls back to the url, and then to an empty string when the url is also
      // missing.
      if (result == null || result.length() <= 0)
      {
        result = item.url;
        if (result == null || result.length() <= 0)
        {
          result = "";
        }
        else
        {
          result = item.url;
        }
      }
      else
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;

        // Null and empty fields both become "", so each check below needs only a length test.
        artist = artist != null && artist.length() > 0 ? artist : "";
        album = album != null && album.length() > 0 ? album : "";
        year = year != null && year.length() > 0 ? year : "";

        if (artist.length() > 0 || album.length() > 0 || year.length() > 0)
        {
          result += " (";
          if (artist.length() > 0)
          {
              result += artist;
              if (album.length() > 0)
              {
                  result += ", " + album;
              }
              if (year.length() > 0)
              {
                  result += ", " + year;
              }
          }
          else if (album.length() > 0)
          {
              result += album;
              if (year.length() > 0)
              {
                  result += ", " + year;
              }
          }
          else if (year.length() > 0)
          {
            result += year;
          }

          result += ")";
        }

        // Only the titled branch appends the url, and only when the item allows sharing it.
        if (item.shouldShareUrl())
        {
          if (result.length() > 0) result += " ";
          result += item.url;
        }
      }
    }

    return getString(R.string.listening_to, result);
  }

  /**
   * Starts or finishes the storage permission step of setting a track as a sound. The code and
   * index are stored first because the answer arrives later, in the dialog listener or in
   * onRequestPermissionsResult, which both read the fields. When the permission is already
   * granted, the sound is set at once and the pending state is cleared.
   */
  private void requestStoragePermission(int requestCode, int itemIndex)
  {
    permissionRequestCode = requestCode;
    permissionRequestIndex = itemIndex;

    int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

    if (permissionCheck != PackageManager.PERMISSION_GRANTED)
    {
      // When the system says a rationale should be shown, the user confirms in a dialog before the
      // real request. Cancel, back and dismiss all clear the pending state.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        String message = getString(R.string.file_save_permission_request);

        showChoiceDialog(message, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_NEGATIVE:
                permissionRequestCode = -1;
                permissionRequestIndex = -1;
                break;
              case DialogInterface.BUTTON_POSITIVE:
                // Uses the stored field, which still equals requestCode, so
                // onRequestPermissionsResult sees the same code.
                ActivityCompat.requestPermissions(Audio303002.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
                break;
              default:
                permissionRequestCode = -1;
                permissionRequestIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialogInterface)
          {
            permissionRequestCode = -1;
            permissionRequestIndex = -1;
          }
        });
      }
      else
      {
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    }
    else
    {
      // Maps each request code to the matching RingtoneManager type; other codes do nothing.
      switch (requestCode)
      {
        case PERMISSION_REQUEST_RINGTONE:
          setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case PERMISSION_REQUEST_NOTIFICATION:
          setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case PERMISSION_REQUEST_ALARM:
          setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }

      // Clearing last, after setItemAsSound, keeps a finished flow from being resumed again by
      // onActivityResult.
      permissionRequestCode = -1;
      permissionRequestIndex = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the saved playlist file, passing a max age in
   * milliseconds. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   * onCreate passes one day, or zero when the track info was showing or being fetched; onRestart
   * passes one day.
   */
  private void loadPlaylist(long maxAgeInMilliseconds)
  {
    Intent i = new Intent("com.mivorio.dev638744.app785905.Audio303002.PlaylistManager.action.LOAD", null, this, Audio303002_PlaylistManager.class);
    i.putExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.FILENAME", "Audio303002_playlist.json");
    i.putExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
    startService(i);
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction();

      if ("com.mivorio.dev638744.app785905.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else
      {
        if ("com.mivorio.dev638744.app785905.SetRingtoneService.ERROR".equals(action))
        {
        }
      }
    }
  }

  /**
   * Receives the playlist manager's results. It applies a loaded or expanded list, starts
   * expansion when loading failed, and stops the refresh spinner when expansion ends or fails.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction();
      if ("com.mivorio.dev638744.app785905.Audio303002.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Worked out before the field is replaced, so the comparison uses the old list. It is
        // false only when the service holds a playlist that is not the same list as this screen's.
        boolean isActive = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
        // The modes are read from preferences before the swap and copied onto the new list, so a
        // reload keeps the user's shuffle and repeat choices.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio303002_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Passes the list to the service, keeping the service's current track where the lists
          // match; the adapter is refreshed afterwards.
          syncServicePlaylist(playlist);
          refreshAdapter();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // The loaded list is written back through the manager with the modes just applied.
          savePlaylist();
          if (isActive)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          // The UI is redrawn after the service has the new list, and the blinker starts again if
          // that list is paused.
          refreshPlaybackUi();
          if (audioService != null && isCurrentPlaying())
          {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
              if (blinker != null)
              {
                blinker.start();
              }
            }
          }
        }
      }
      else if ("com.mivorio.dev638744.app785905.Audio303002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // Nothing usable was loaded, so the list is rebuilt from the resource arrays.
        expandPlaylist();
      }
      else if ("com.mivorio.dev638744.app785905.Audio303002.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same steps as the loaded case, except that no save is requested here, since
        // expandPlaylist already asked the manager to save after expanding. The spinner is hidden
        // even when no playlist came back.
        boolean isActive = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio303002_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          if (isActive)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        hideRefreshAction();
      }
      else
      {
        if ("com.mivorio.dev638744.app785905.Audio303002.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        {
        }
        else
        {
          if ("com.mivorio.dev638744.app785905.Audio303002.PlaylistManager.broadcast.ERROR".equals(action))
          {
            String statusString = intent.getStringExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.STATUS");
            if (statusString != null)
            {
              // Enum.valueOf throws on a status name it does not know. Only ERROR_EXPANDING
              // changes the UI, by stopping the spinner.
              PlaylistStatus status = PlaylistStatus.valueOf(statusString);
              switch (status)
              {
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
  }

  // Hands the new playlist to the service, carrying over the service's current track when both lists match
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // With a service and a new list present, the service's list is checked first. A different
    // playlist makes the method return without touching the service. For the same list that is not
    // identical to the activity's, the current index is carried over. Trace: the service is at
    // index 3 and its current item is X; if slot 3 holds X, the new list's index becomes 3.
    // Otherwise X is looked up in the new list by item and then by url, and an index that turns
    // out invalid leaves the new list's index unchanged.
    if (audioService != null && newPlaylist != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        if (!servicePlaylist.isIdentical(playlist))
        {
          if (!servicePlaylist.isSamePlaylist(newPlaylist))
          {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1)
              {
                index = newPlaylist.indexOf(currentItem.url);
              }
            }
            else
            {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index))
          {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The play state is copied whenever the service had a list, so the rows show the right
        // playing or paused marker.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * True only when the cache service is connected, the uri is non-empty and the file path the
   * service maps it to exists on disk.
   */
  private boolean isCachedFileAvailable(String uri)
  {
    return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
  }

  /**
   * Background pass that reconciles the cache service's records with the playlist and the player.
   * It clears cached flags whose files are gone, starts queued downloads, resets stale playing
   * states and marks the current track. It reads the activity's fields from a worker thread and
   * returns whether any record changed, so the UI thread can redraw.
   */
  final class PlaylistCacheTask extends AsyncTask
  {
    Audio303002 activity;

    @Override
    protected Object doInBackground(Object[] params)
    {
      boolean playlistChanged = false;
      if (activity.playlist != null && activity.cacheService != null)
      {
        // When storage is unavailable, every cached flag is cleared. Trace: cached, storage
        // available and file present keeps the flag; file missing clears it.
        boolean deleteUnneededFiles = CacheConditions.isStorageAvailable();
        boolean allowQueueDownloads = CacheConditions.canDownload();
        if (activity.audioService != null)
        {
          boolean isActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service plays another list, the empty item is used, so no row matches it as
          // current.
          AudioItem audioItem = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
          for (int i = 0, j = activity.playlist.size(); i < j; i++)
          {
            // Checked at each item, so cancel(true) from onStop ends the loop at the next step.
            if (isCancelled())
            {
              break;
            }
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.url;
              boolean isSame = item.matches(audioItem);
              if (activity.cacheService.hasItem(uri))
              {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                if (cacheItem.cached && !(deleteUnneededFiles && activity.isCachedFileAvailable(uri)))
                {
                  activity.cacheService.setCached(uri, false);
                  playlistChanged = true;
                }
                // A queued entry downloads only when conditions allow it and the item is
                // downloadable and not live; the boolean arguments match the plain download
                // request in onContextItemSelected.
                if (cacheItem.state == CacheItem.CacheState.QUEUED)
                {
                  if (allowQueueDownloads)
                  {
                    if (item.isDownloadable() && !item.liveInfo.isLive())
                    {
                      activity.cacheService.download(item.url, false, false);
                    }
                  }
                }
                else
                {
                  // A row left marked playing or streaming is set to stopped unless it is the
                  // service's current track in this playlist.
                  if (cacheItem.state == CacheItem.CacheState.PLAYING || cacheItem.state == CacheItem.CacheState.STREAMING)
                  {
                    if (!isActive || !isSame)
                    {
                      activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                      playlistChanged = true;
                    }
                  }
                }
              }
              // The current track's record is set from the player: STREAMING or PLAYING while it
              // plays, PAUSED while it is paused.
              if (isActive && isSame)
              {
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                    playlistChanged = true;
                  }
                  else
                  {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                    playlistChanged = true;
                  }
                }
                else if (activity.audioService.isPaused())
                {
                  activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  playlistChanged = true;
                }
              }
            }
          }
        }
        else
        {
          // Without a player, only the cached flags are reconciled.
          for (int i = 0, j = activity.playlist.size(); i < j; i++)
          {
            if (isCancelled())
            {
              break;
            }
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.url;
              if (activity.cacheService.hasItem(uri))
              {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                if (cacheItem.cached && !(deleteUnneededFiles && activity.isCachedFileAvailable(uri)))
                {
                  activity.cacheService.setCached(uri, false);
                  playlistChanged = true;
                }
              }
            }
          }
        }
      }
      return new Boolean(playlistChanged);
    }

    @Override
    protected void onCancelled()
    {
    }

    @Override
    protected void onPostExecute(Object result)
    {
      Boolean playlistChanged = (Boolean) result;
      // The adapter is redrawn only when the pass was not cancelled and it changed at least one
      // record.
      if (isCancelled() == false)
      {
        if (playlistChanged)
        {
          if (activity.recyclerView != null)
          {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
    }
  }

  /**
   * Applies playback service broadcasts to the controls. It does nothing unless the service is
   * playing this screen's playlist, so another screen's playback does not move this seek bar.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction();
      if (isCurrentPlaying() == false)
      {
      }
      else
      {
        if ("com.mivorio.dev638744.app785905.broadcast.STATE_CHANGED".equals(action))
        {
          final String stateString = intent.getStringExtra("com.mivorio.dev638744.app785905.extra.STATE");
          intent.getIntExtra("com.mivorio.dev638744.app785905.extra.PLAYER_TYPE", 0);
          // Enum.valueOf throws when the state extra is missing or unknown.
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
          switch (state)
          {
            // Preparing shows the service's title, shows the pause button, stops the blinking and
            // resets the seek bar and elapsed time to zero.
            case Preparing:
              if (audioService != null)
              {
                setTitleText(audioService.getTrackTitle());
              }
              updatePlayPauseVisibility(true);
              if (blinker != null && currentTimeView != null)
              {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              if (seekBar != null)
              {
                seekBar.setProgress(0);
              }
              setCurrentTime("0:00");
              break;
            case Playing:
              // Playing re-reads the duration and position through refreshPlaybackUi and starts
              // the once-a-second updater.
              refreshPlaybackUi();
              updatePlayPauseVisibility(true);
              if (blinker != null && currentTimeView != null)
              {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              break;
            case Paused:
              updatePlayPauseVisibility(false);
              if (blinker != null)
              {
                blinker.start();
              }
              break;
            // onStop nulls seekBar, so it is found again before being reset. The title is blanked
            // unless it already shows the no_track text.
            case Stopped:
              if (seekBar == null)
                seekBar = (SeekBar)findViewById(R.id.seekbar);
              if (seekBar != null)
              {
                seekBar.setProgress(0);
              }
              setCurrentTime("0:00");
              updatePlayPauseVisibility(false);
              if (blinker != null && currentTimeView != null)
              {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              if (statusText != null && !statusText.equals(getString(R.string.no_track)))
              {
                setTitleText("");
              }
              break;
            default:
          }
          // The rows are redrawn after every state change so each row's play marker follows the
          // service.
          final RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          if ("com.mivorio.dev638744.app785905.broadcast.POSITION_CHANGED".equals(action))
          {
            if (seekBar != null)
            {
              // Position pushes from the service update the bar and the elapsed time; a missing
              // extra reads as 0.
              int position = intent.getIntExtra("com.mivorio.dev638744.app785905.extra.SEEK_POSITION", 0);
              seekBar.setProgress(position);
              setCurrentTime(format(position));
            }
          }
          else
          {
            if ("com.mivorio.dev638744.app785905.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
              String nowPlayingText = intent.getStringExtra("com.mivorio.dev638744.app785905.extra.NOW_PLAYING_TEXT");

              // Empty text shows no_track. While the service is stopped and the title shows
              // something else, the text is blanked instead. Trace: stopped with the title "Song",
              // so the text becomes "".
              if (nowPlayingText == null || nowPlayingText.length() == 0)
              {
                nowPlayingText = getString(R.string.no_track);
              }
              else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
              {
                nowPlayingText = "";
              }
              setTitleText(nowPlayingText);
            }
            else
            {
              if ("com.mivorio.dev638744.app785905.broadcast.TRACK_CHANGED".equals(action))
              {
              }
              else
              {
                if ("com.mivorio.dev638744.app785905.broadcast.ERROR".equals(action))
                {
                  final String message = intent.getStringExtra("com.mivorio.dev638744.app785905.extra.ERROR_MESSAGE");

                  if (message != null)
                  {
                    setTitleText(message);
                  }
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Fills the track info fields and opens the info dialog. It can be called from a background
   * callback, so the pending state is cleared at once while the dialog work is posted to the main
   * thread. With real metadata, the stream's display text follows the title after a blank line,
   * and the statistics block lists the status, listeners, peak, maximum and bitrate, one per line.
   * Without it, only the title and description show.
   */
  void showTrackInfoDialog(final AudioItem item, final StreamMetadata metadata)
  {
    trackInfoTask = null;
    pendingItem = null;
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        public void run()
        {
          removeDialog(DIALOG_PROGRESS);
          // The empty metadata is compared by reference with the shared empty instance, which the
          // failure paths pass in.
          if (metadata != null && metadata != StreamMetadata.empty())
          {
            String lineSeparator = System.getProperty("line.separator");
            String streamTitle = metadata.getDisplayText();
            if (streamTitle.length() > 0)
            {
              trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getDisplayText();
            }
            else
            {
              trackInfoTitle = item.title;
            }
            // A non-zero status reads as online and zero as offline.
            trackInfoShoutcast =
                    (metadata.status != 0? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                    metadata.uniqueListeners) + lineSeparator +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
          }
          else
          {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // Blank artist, album and year make onPrepareDialog hide those three sections.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          // A new dialog starts scrolled to the top; onPrepareDialog posts the scroll to this
          // offset.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          // The progress dialog is removed first so the two dialogs never overlap; showDialog
          // reuses the created dialog and onPrepareDialog refreshes its contents.
          showDialog(DIALOG_TRACK_INFO);
          isNewHtml(item.url);
        }
      });
    }
  }

  /**
   * No album art is shown on this screen.
   */
  void showAlbumArtAsync()
  {
  }

  /**
   * The track info is new, so its dialog opens scrolled to the top.
   */
  void updateTrackInfoDescription()
  {
    trackInfoScrollY = 0;
  }

  /**
   * Drops the pending fetch without cancelling the task; the info failure callback calls this
   * before posting its failure runnable.
   */
  void cancelPendingTrackInfo()
  {
    trackInfoTask = null;
    pendingItem = null;
  }

  /**
   * Produces "audio_event" from the fixed prefix.
   */
  private static String getEventKey()
  {
    return "Audio".toLowerCase() + "_event";
  }

  private static String format(int millis)
  {
    return TimeFormat.formatTime(millis);
  }

  /**
   * Maps a RingtoneManager type to its label for toasts. Types other than ringtone, notification
   * and alarm throw IllegalArgumentException.
   */
  private String getRingtoneTypeLabel(int type)
  {
    String result = null;

    switch (type)
    {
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
   * Row taps with an index of 0 or more start that track.
   */
  @Override
  public void onTrackSelected(int index)
  {
    if (index >= 0)
    {
      playTrack(index);
      String eventKey = getEventKey();
      String activityTitle = getActivityTitleForAnalytics();
    }
  }

  /**
   * Builds a row's context menu. Each entry's group id picks the action and its item id is the row
   * index, which onContextItemSelected reads back. A null item gets a generic header and no track
   * info entry; the ringtone entry also needs a phone radio.
   */
  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int index)
  {
    if (playlist != null && playlist.isValidIndex(index))
    {
      AudioItem item = playlist.getItem(index);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
      }
      else
        menu.setHeaderTitle(R.string.audio_context_menu_title);

      if (ringtoneAllowed && isPhoneAvailable())
        menu.add(GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
      if (notificationAllowed)
        menu.add(GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
      if (alarmAllowed)
        menu.add(GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
      if (shareAllowed)
        menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * Sets the shuffle mode on this screen's list and on the service's list, then stores it under
   * PLAYLIST_MODE. Turning shuffle on reshuffles the local list and redraws the rows. The
   * service's list is shuffled only when its order differs from the local one, so an adopted
   * shared instance is not shuffled twice. Turning shuffle off only changes the mode field.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = mode;
      if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE)
      {
          playlist.shuffle();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
              adapter.notifyDataSetChanged();
          }
      }
    }
    Playlist plist = (audioService != null) ? audioService.getPlaylist() : null;
    if (plist != null)
    {
      plist.shuffleMode = mode;
      if (plist.shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
              ((playlist != null) ? !plist.hasSameOrder(playlist) : true))
      {
        plist.shuffle();
      }
    }
    updateShuffleIcon(mode);
    SharedPreferences appSettings = getSharedPreferences("com.mivorio.dev638744.app785905.AudioActivity", Context.MODE_PRIVATE);
    if (appSettings != null)
    {
      SharedPreferences.Editor editor = appSettings.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously, so a getShuffleMode call straight after reads the new
        // value.
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  /**
   * SHUFFLE only recolors the current drawable with the accent; any other mode restores the
   * shuffle drawable and the inactive tint.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode)
  {
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
    {
      switch (mode)
      {
        case SHUFFLE:
          shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case SEQUENTIAL:
        default:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies the repeat mode to the service and to the local list, updates the icon and stores the
   * mode under REPEAT_MODE. The toast appears only for a non-empty message, so menu choices pass
   * null and stay silent.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null)
    {
      playlist.repeatMode = mode;
    }
    updateRepeatIcon(mode);
    SharedPreferences appSettings = getSharedPreferences("com.mivorio.dev638744.app785905.AudioActivity", Context.MODE_PRIVATE);
    if (appSettings != null)
    {
      SharedPreferences.Editor editor = appSettings.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  /**
   * Chooses the drawable for the mode: repeat-one for ONE_TRACK, plain repeat otherwise. Active
   * modes use the accent color and OFF uses the inactive tint.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode)
  {
    ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIcon != null)
    {
      switch (mode)
      {
        case ALL_TRACKS:
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case OFF:
        default:
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * One listener serves both buttons and tells them apart by the which argument; the cancel
   * listener covers back and outside taps.
   */
  private void showChoiceDialog(String message, DialogInterface.OnClickListener listener,
                                DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Shows pause and hides play only when the argument is true and the service is playing this
   * playlist; every other case shows play. refreshPlaybackUi passes isPlaying(), so a paused
   * current track shows the play button.
   */
  private void updatePlayPauseVisibility(boolean checkIsCurrent)
  {
    boolean modifyPlayPause = checkIsCurrent && isCurrentPlaying();

    if (playButton == null)
    {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (modifyPlayPause)
      {
        playButton.setVisibility(View.GONE);
      }
      else
      {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      if (modifyPlayPause)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * False for null or for the url stored in lastBadHtml, which skips the metadata fetch.
   */
  private boolean isNewHtml(String html)
  {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Checks in order: mounted external storage, a playlist, a valid item, not a live stream, and a
   * phone radio when the type is ringtone. Each failed check shows its own toast. Otherwise
   * SetRingtoneService gets the item, the playlist folder and the type, and its outcome comes back
   * as SetRingtoneReceiver broadcasts.
   */
  private void setItemAsSound(int index, int type)
  {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state))
    {
      if (playlist != null)
      {
        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item != null)
        {
          if (item.liveInfo.isLive())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
          }
          else
          {
            if (isPhoneAvailable() == false && type == RingtoneManager.TYPE_RINGTONE)
            {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else
            {
              Intent svcIntent = new Intent(this, SetRingtoneService.class);
              svcIntent.putExtra("com.mivorio.dev638744.app785905.SetRingtoneService.AUDIO_ITEM", item);
              svcIntent.putExtra("com.mivorio.dev638744.app785905.SetRingtoneService.AUDIO_FOLDER", playlist.folderPath);
              svcIntent.putExtra("com.mivorio.dev638744.app785905.SetRingtoneService.RINGTONE_TYPE", type);
              startService(svcIntent);
            }
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Attaches this screen's playlist to the list view. The adapter is created on the first call and
   * given the new list afterwards. The scroll position saved by savePlaylistPosition is restored.
   * A pending refresh starts track 0 when the service is stopped, or is paused on another
   * playlist.
   */
  private void refreshAdapter()
  {
    if (recyclerView != null)
    {
      if (recyclerView.getAdapter() == null)
      {
        recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio303002));
      }
      else
      {
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.setPlaylist(playlist);
        }
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
        // The first fully visible row saved at pause time; 0 when nothing was saved.
        int selectionIndex = prefs.getInt("listIndex", 0);
        if (this.layoutManager != null)
        {
          this.layoutManager.scrollToPosition(selectionIndex);
        }
      }
      if (pendingDisplayRefresh && this.playlist != null && audioService != null)
      {
        boolean isSame = this.playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && isSame == false))
        {
          playTrack(0);
        }
        pendingDisplayRefresh = false;
      }
    }
  }

  /**
   * Starts a track through the service. The local index is set first, and the item comes from the
   * adapter, so recyclerView must already be set up. The service gets the playlist without
   * autoplay and then a play intent carrying the index. If the service was not yet bound, the same
   * intent is used to bind it.
   */
  private void playTrack(int index)
  {
    if (playlist != null)
    {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = (adapter != null) ?
        adapter.getItem(index) : null;
    if (item != null)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        play.putExtra("com.mivorio.dev638744.app785905.extra.TRACK_INDEX", index);
        startService(play);
        // Nulling the cached view makes refreshPlaybackUi take the title from the service on its
        // next pass.
        titleView = null;
        if (serviceBound == false)
        {
          serviceBinding = true;
          bindService(play, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
          refreshPlaybackUi();
        }
      }
    }
  }

  /**
   * Each text setter finds its view lazily and caches it; onStop nulls titleView so it is found
   * again after a restart.
   */
  private void setTotalTime(String timeString)
  {
    if (totalTimeView == null)
    {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null)
    {
      totalTimeView.setText(timeString);
    }
  }

  private void setCurrentTime(String timeString)
  {
    if (currentTimeView == null)
    {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null)
    {
      currentTimeView.setText(timeString);
    }
  }

  private void setTitleText(String titleString)
  {
    // The text is stored even when the view is missing, so onSaveInstanceState still saves it.
    statusText = titleString;
    if (titleView == null)
    {
      titleView = (TextView)findViewById(R.id.track_title);
    }
    if (titleView != null)
    {
      titleView.setText(titleString);
    }
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Stores the first fully visible row, or 0 when none is fully visible, in this activity's own
   * preferences. It also stores the playlist's state name and current index when there is a list.
   */
  private void savePlaylistPosition()
  {
    if (layoutManager != null)
    {
      int selectionIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();

      if (selectionIndex == -1)
        selectionIndex = 0;

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", selectionIndex);
          if (playlist != null)
          {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Sets up the controls and the list, restores the saved dialog and menu state, then chooses the
   * playlist source. If the manager is already loading or expanding, its broadcast will deliver
   * the list. An expandable playlist is loaded from its saved file. Otherwise the list is built
   * straight from the resource arrays and attached at once.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio303002_activity_title);
    ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
    if (musicControls != null)
    {
      // The controls layout is inflated into the stub; a null result hides it.
      musicControls.setLayoutResource(R.layout.music_controls);
      musicControls.setInflatedId(View.NO_ID);
      final View inflated = musicControls.inflate();
      if (inflated == null)
      {
        musicControls.setVisibility(View.GONE);
      }
    }
    if (playButton == null)
    {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }
    ImageButton previousButton = (ImageButton)findViewById(R.id.prev);
    if (previousButton != null)
    {
      previousButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null)
    {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
    {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
    {
      repeatButton.setOnClickListener(this);
    }
    // The list and its layout manager are set before any playlist arrives, because refreshAdapter
    // and playTrack read them.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (defaultColor == -1)
    {
      defaultColor = AppColors.getThemeColor(this);
    }
    boolean trackInfoActive;
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // A pending fetch counts as active track info, as an open dialog does.
      trackInfoActive = pendingItem != null ? true : showingTrackInfo;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
      {
        setTitleText(statusText);
      }
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      trackInfoActive = false;
    }
    pendingDisplayRefresh = false;
    // A load or expansion already in progress will broadcast its result, so only the flags and the
    // spinner are set here.
    if (Audio303002_PlaylistManager.isLoadingOrExpanding(this))
    {
      if (savedInstanceState == null)
      {
        // Chained assignment: on a fresh start both flags get the expandability check's result.
        refreshNeeded = playlistExpandable =
            Playlist.isExpandable(this, R.array.Audio303002_track_types, R.array.Audio303002_track_files);
      }
      if (Audio303002_PlaylistManager.isExpanding(this))
      {
        showRefreshAction();
      }
    }
    else
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio303002_track_types, R.array.Audio303002_track_files);
      if (playlistExpandable)
      {
        refreshNeeded = true;
        // Zero is passed when track info was showing or being fetched; otherwise one day.
        loadPlaylist(((!showingTrackInfo && !trackInfoActive) ? DateUtils.DAY_IN_MILLIS : 0L));
      }
      else
      {
        Playlist.Builder builder = new Playlist.Builder(this);
        // The fixed key under which the manager and the service recognize this list as the same
        // playlist.
        builder.playlistKey = "Audio303002/playlist_785905_638744_303002";
        Playlist.Builder resourceBuilder = builder.fromResources(this, R.array.Audio303002_track_files, R.array.Audio303002_track_titles, R.array.Audio303002_track_descriptions, R.array.Audio303002_track_types);
        resourceBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.className = getClass().getName();
        playlist = resourceBuilder.build();

        refreshAdapter();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);

    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
    {
      lastRotation = display.getRotation();
    }
    // -1 means no toolbar swatch yet, so the colors come from the toolbar theme.
    applyColors(-1);
  }

  /**
   * Reads REPEAT_MODE from shared preferences, defaulting to OFF. A stored name that is not a mode
   * makes Enum.valueOf throw. The playlist and service fallbacks apply only when the preferences
   * object is null.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences appSettings = getSharedPreferences("com.mivorio.dev638744.app785905.AudioActivity", Context.MODE_PRIVATE);
    if (appSettings != null)
    {
      repeatMode = Playlist.RepeatMode.valueOf(appSettings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null)
    {
      if (playlist != null)
      {
        repeatMode = playlist.repeatMode;
      }
      else
      {
        repeatMode = (audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Same pattern for PLAYLIST_MODE, defaulting to SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences appSettings = getSharedPreferences("com.mivorio.dev638744.app785905.AudioActivity", Context.MODE_PRIVATE);
    if (appSettings != null)
    {
      shuffleMode = Playlist.ShuffleMode.valueOf(appSettings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null)
    {
      if (playlist != null)
      {
        shuffleMode = playlist.shuffleMode;
      }
      else
      {
        shuffleMode = (audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Asks the playlist manager to rebuild the list from the resource arrays. A fresh list carrying
   * the key and the stored modes is given to the manager first, and the intent passes the resource
   * ids and the file name, asking the manager to save once done. The spinner starts now, and
   * PLAYLIST_EXPANDED or an ERROR broadcast stops it.
   */
  private void expandPlaylist()
  {
    Intent i = new Intent("com.mivorio.dev638744.app785905.Audio303002.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio303002_PlaylistManager.class);
    Playlist.Builder builder = new Playlist.Builder(this);
    builder.playlistKey = "Audio303002/playlist_785905_638744_303002";
    builder.creationMode = Playlist.CreationMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.className = getClass().getName();

    Audio303002_PlaylistManager.setCurrentPlaylist(builder.build());
    i.putExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.FILES_RES_ID", R.array.Audio303002_track_files);
    i.putExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio303002_track_titles);
    i.putExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio303002_track_descriptions);
    i.putExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio303002_track_types);
    i.putExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.FILENAME", "Audio303002_playlist.json");
    i.putExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(i);
    showRefreshAction();
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio303002_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * Creates the two dialogs of this screen. Cancelling the progress dialog cancels a running fetch
   * and removes the dialog. The info dialog's view is kept in trackInfoView so onPrepareDialog and
   * onSaveInstanceState can reach its children.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;

    switch (id)
    {
      case DIALOG_PROGRESS:
        final ProgressDialog progress = new ProgressDialog(this);

        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          public void onCancel(DialogInterface dialog)
          {
            if (trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingItem = null;
              removeDialog(DIALOG_PROGRESS);
            }
          }
        });

        dialog = progress;
        break;
      case DIALOG_TRACK_INFO:
        trackInfoView = LayoutInflater.from(this).
            inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this).
            setCancelable(true).
            setView(trackInfoView).
            setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                // Clearing the flag stops a recreated activity from reopening the dialog.
                showingTrackInfo = false;
              }
            }).
            setOnCancelListener(new DialogInterface.OnCancelListener()
            {
              @Override
              public void onCancel(DialogInterface dialog)
              {
                showingTrackInfo = false;
              }
            }).create();
        break;
      default:
        dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  /**
   * Runs before each showing. For track info, each section (title, artist, album, year,
   * statistics, description) is shown only when its string is non-empty. For progress, the fetch
   * for pendingItem starts here, so that field must be set before showDialog.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO)
    {
      if (showingTrackInfo)
      {
        if (trackInfoView != null)
        {
          TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (titleText != null)
          {
            // An empty title shows the track_has_no_title text instead.
            if (trackInfoTitle != null && trackInfoTitle.length() > 0)
            {
              titleText.setText(trackInfoTitle);
            }
            else
            {
              titleText.setText(getString(R.string.track_has_no_title));
            }
          }
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0)
          {
            if (artistHeading != null)
            {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null)
            {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null)
            {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (artistHeading != null)
            {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null)
            {
              artistLine.setVisibility(View.GONE);
            }
            if (artistText != null)
            {
              artistText.setVisibility(View.GONE);
            }
          }
          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
          {
            if (albumHeading != null)
            {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null)
            {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null)
            {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (albumHeading != null)
            {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null)
            {
              albumLine.setVisibility(View.GONE);
            }
            if (albumText != null)
            {
              albumText.setVisibility(View.GONE);
            }
          }
          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0)
          {
            if (yearHeading != null)
            {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null)
            {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null)
            {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (yearHeading != null)
            {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null)
            {
              yearLine.setVisibility(View.GONE);
            }
            if (yearText != null)
            {
              yearText.setVisibility(View.GONE);
            }
          }
          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
          {
            if (shoutcastHeading != null)
            {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null)
            {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null)
            {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (shoutcastHeading != null)
            {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null)
            {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastText != null)
            {
              shoutcastText.setVisibility(View.GONE);
            }
          }
          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0)
          {
            if (descriptionHeading != null)
            {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null)
            {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null)
            {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null)
              {
                // Posted so the scroll runs after the new text has been laid out; scrolling
                // straight away could be clamped to the old height.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else
          {
            if (descriptionHeading != null)
            {
              descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null)
            {
              descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionText != null)
            {
              descriptionText.setVisibility(View.GONE);
            }
          }
        }
      }
    }
    else
    {
      if (id == DIALOG_PROGRESS)
      {
        // Live items get stream metadata unless their url matches lastBadHtml. Other items are
        // read as bundled assets or as files. Each task is stored in trackInfoTask so cancel and
        // onDestroy can reach it.
        final AudioItem item = this.pendingItem;
        if (item != null)
        {
          String uriString = item.url;
          if (item.liveInfo.isLive())
          {
            if (isNewHtml(uriString))
            {
              this.pendingItem = item;
              final Audio303002_AudioResultListener metadataListener = new Audio303002_AudioResultListener(this, item);
              TaskListener metadataCallback = new TaskListener()
              {
                @Override
                public void onSuccess(Object result)
                {
                  metadataListener.onMetadata((StreamMetadata) result);
                }

                @Override
                public void onFailure(Object result)
                {
                  // The failure result is an Integer error code, passed on with the url before the
                  // dialog opens with empty metadata.
                  metadataListener.onError(item.url, ((Integer) result).intValue());
                  showTrackInfoDialog(item, StreamMetadata.empty());
                }
              };
              MetadataFetchTask metadataTask = new MetadataFetchTask(metadataCallback);
              trackInfoTask = metadataTask;
              metadataTask.execute(uriString);
            }
            else
            {
              showTrackInfoDialog(item, StreamMetadata.empty());
            }
          }
          else
          {
            this.pendingItem = item;
            final Audio303002_AudioInfoListener infoListener = new Audio303002_AudioInfoListener(this, item);
            TaskListener callback = new TaskListener()
            {
              @Override
              public void onSuccess(Object result)
              {
                infoListener.onTrackInfo((TrackInfo) result);
              }

              @Override
              public void onFailure(Object result)
              {
                // On failure the pending state is cleared first, then the failure runnable is
                // posted to the main thread.
                cancelPendingTrackInfo();
                handler.post(new Audio303002_AudioInfoFailRunnable(Audio303002.this));
              }
            };
            if (item.isAsset())
            {
              AssetFetchTask aft = new AssetFetchTask(callback);
              trackInfoTask = aft;
              try
              {
                String assetName = item.url;
                String assetFolder = playlist.folderPath;
                // Trace: folder "sounds" and url "a.mp3" give "sounds/a.mp3"; a null or empty
                // folder uses the url alone.
                String assetPath = (assetFolder != null && !("".equals(assetFolder))) ? (assetFolder + "/" + assetName) : assetName;
                AssetFileDescriptor fd = getAssets().openFd(assetPath);
                aft.execute(fd);
              }
              catch (IOException e)
              {
                // If the asset cannot be opened, no task runs, the pending state is cleared and
                // the load runnable is posted.
                e.printStackTrace();
                trackInfoTask = null;
                this.pendingItem = null;
                if (handler != null)
                {
                  handler.post(new Audio303002_AudioLoadRunnable(this, item));
                }
              }
            }
            else
            {
              FileTrackInfoTask fileTask = new FileTrackInfoTask(callback);
              trackInfoTask = fileTask;
              fileTask.execute(uriString);
            }
          }
        }
        else
        {
          // No pending item, for example after it was cleared, gives an error toast.
          if (handler != null)
          {
            handler.post(new Runnable()
            {
              public void run()
              {
                Toast.makeText(Audio303002.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            });
          }
        }
      }
    }
  }

  /**
   * Inflates the menu, forces share to show as an action with its icon, or removes it. The refresh
   * item is kept only when refreshNeeded is true, and a spinner asked for before the menu existed
   * is shown now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu aMenu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, aMenu);
    if (shareMenuShown)
    {
      MenuItem shareItem = aMenu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      aMenu.removeItem(R.id.share);
    }
    if (refreshNeeded)
    {
      refreshMenuItem = aMenu.findItem(R.id.refresh);
      if (progressWhenReady)
      {
        showRefreshAction();
      }
    }
    else
    {
      refreshMenuItem = null;
      aMenu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, aMenu, false);
  }

  /**
   * The item id is the row index and the group picks the action; an id of -1 goes to the
   * superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem aMenuItem)
  {
    boolean consumed = false;
    final int index = aMenuItem.getItemId();
    if (index != -1)
    {
      consumed = true;
      final int itemGroup = aMenuItem.getGroupId();
      switch (itemGroup)
      {
        case GROUP_CACHE_PLAY_ONLINE:
          {
            playTrack(index);
            String eventKey = getEventKey();
            String activityTitle = getActivityTitleForAnalytics();
          }
          break;
        case GROUP_CACHE_PLAY_CACHED:
          {
            playTrack(index);
            String eventKey = getEventKey();
            String activityTitle = getActivityTitleForAnalytics();
          }
          break;
        // With the cache service bound it downloads directly. Without it, an intent starts the
        // cache service with the url and AUTOPLAY true.
        case GROUP_CACHE_DOWNLOAD_AND_PLAY:
          if (playlist != null)
          {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
              if (item.isDownloadable() && item.liveInfo.isLive() == false)
              {
                if (cacheService != null)
                {
                  cacheService.download(item.url, false, true);
                }
                else
                {
                  Intent request = new Intent("com.mivorio.dev638744.app785905.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  request.putExtra("com.mivorio.dev638744.app785905.extra.FROM_URI", item.url);
                  request.putExtra("com.mivorio.dev638744.app785905.extra.AUTOPLAY", true);
                  startService(request);
                }
                String eventKey = getEventKey();
                String activityTitle = getActivityTitleForAnalytics();
              }
            }
          }
          break;
        case GROUP_CACHE_DOWNLOAD:
          if (playlist != null)
          {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
              if (item.isDownloadable() && item.liveInfo.isLive() == false)
              {
                if (cacheService != null)
                {
                  cacheService.download(item.url, false, false);
                }
                else
                {
                  Intent request = new Intent("com.mivorio.dev638744.app785905.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  request.putExtra("com.mivorio.dev638744.app785905.extra.FROM_URI", item.url);
                  request.putExtra("com.mivorio.dev638744.app785905.extra.AUTOPLAY", false);
                  startService(request);
                }
              }
            }
          }
          break;
        // Cancelling needs the bound cache service; there is no intent fallback.
        case GROUP_CACHE_CANCEL_DOWNLOAD:
          if (playlist != null && cacheService != null)
          {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
              cacheService.cancelDownload(item.url);
            }
          }
          break;
        case GROUP_CACHE_DELETE_FILE:
          if (playlist != null)
          {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
              if (cacheService != null)
              {
                cacheService.deleteCachedFile(item.url);
              }
              else
              {
                Intent request = new Intent("com.mivorio.dev638744.app785905.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                request.putExtra("com.mivorio.dev638744.app785905.extra.FROM_URI", item.url);
                startService(request);
              }
            }
          }
          break;
        // Pause and stop act only when the service plays this playlist and the row is its current
        // index.
        case GROUP_CACHE_PAUSE:
          boolean isSame = (audioService != null && playlist != null) ?
              (playlist.isSamePlaylist(audioService.getPlaylist()) ? playlist.isCurrentIndex(index) : false) : false;
          if (isSame)
          {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pause);
          }
          break;
        case GROUP_CACHE_STOP:
          isSame = (audioService != null && playlist != null) ?
              (playlist.isSamePlaylist(audioService.getPlaylist()) ? playlist.isCurrentIndex(index) : false) : false;
          if (isSame)
          {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent pause = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(pause);
          }
          break;
        // Resets the saved position of the row to zero, seeking the player too when it is the
        // current track, and redraws the rows when anything changed.
        case GROUP_CACHE_REMAIN_PRECACHED:
          if (audioService != null && playlist != null)
          {
            boolean refresh = false;
            isSame = playlist.isSamePlaylist(audioService.getPlaylist()) ? playlist.isCurrentIndex(index) : false;
            if (isSame)
            {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (cacheService != null)
              {
                cacheService.setSeekPosition(playlist.getItemUrl(index), 0);
              }
              refresh = true;
            }
            else if (cacheService != null)
            {
              cacheService.setSeekPosition(playlist.getItemUrl(index), 0);
              refresh = true;
            }
            if (refresh)
            {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null)
              {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        // pendingItem is set before showDialog because onPrepareDialog reads it to start the
        // fetch.
        case GROUP_TRACK_INFO:
          if (playlist != null)
          {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
              boolean isLive = item.liveInfo.isLive();
              pendingItem = item;
              showDialog(DIALOG_PROGRESS);
            }
          }
          break;
        // Each sound type first needs the write-settings permission, through the system screen,
        // and then storage permission; requestStoragePermission sets the sound when both are
        // granted.
        case GROUP_RINGTONE:
          if (ringtoneAllowed)
          {
            if (canWriteSettings())
            {
              requestStoragePermission(PERMISSION_REQUEST_RINGTONE, index);
            }
            else
            {
              requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, index);
            }
          }
          break;
        case GROUP_NOTIFICATION_SOUND:
          if (notificationAllowed)
          {
            if (canWriteSettings())
            {
              requestStoragePermission(PERMISSION_REQUEST_NOTIFICATION, index);
            }
            else
            {
              requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, index);
            }
          }
          break;
        case GROUP_ALARM_SOUND:
          if (alarmAllowed)
          {
            if (canWriteSettings())
            {
              requestStoragePermission(PERMISSION_REQUEST_ALARM, index);
            }
            else
            {
              requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, index);
            }
          }
          break;
        // Shares the row's text as plain text; an empty build falls back to listening_to with the
        // app's display name.
        case GROUP_SHARE:
          if (shareAllowed)
          {
            Intent shareIntent = null;
            if (playlist != null)
            {
              AudioItem item = playlist.getItem(index);
              if (item != null)
              {
                String text = buildNowPlayingText(item);
                text = text.length() == 0 ?
                    getString(R.string.listening_to, AppColors.getDisplayName(this, defaultColor)) :
                    text;
                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
              }
              else
              {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else
            {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null)
            {
              startActivity(shareIntent);
            }
          }
          break;
        default:
          consumed = super.onContextItemSelected(aMenuItem);
      }
    }
    else
    {
      consumed = super.onContextItemSelected(aMenuItem);
    }
    return consumed;
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Saves the track info state. The scroll offset is read from the live view only while the dialog
   * is showing; otherwise the previous value is not stored again.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (pendingItem != null)
    {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo)
    {
      if (trackInfoView != null)
      {
        View scrollview = trackInfoView.findViewById(R.id.scrollview);
        if (scrollview != null)
        {
          trackInfoScrollY = scrollview.getScrollY();
          outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * A swatch of -1 leaves the controls background alone, and applyColors then falls back to the
   * theme color.
   */
  @Override
  protected void onToolbarSwatchReady(int vibrant, int lightVibrant)
  {
    if (vibrant != -1)
    {
      toolbarColor = vibrant;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null)
      {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyColors(lightVibrant);
  }

  /**
   * Chooses the accent from the swatch, or from the toolbar theme's foreground when lightVibrant
   * is -1. The inactive tint is derived from the accent, then both are applied to the controls.
   * Play, pause, previous, next and the times use the accent; shuffle and repeat use the tint
   * until their update methods change them.
   */
  private void applyColors(int lightVibrant)
  {
    if (lightVibrant == -1)
    {
      int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
        accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
      }
    }
    else
    {
      accentColor = lightVibrant;
    }
    tintColor = accentColor;
    int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0)
    {
      tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
    }
    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null)
    {
      playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null)
    {
      pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null)
    {
      titleView.setTextColor(accentColor);
    }
    TextView currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null)
    {
      currentTimeView.setTextColor(accentColor);
    }
    ImageView prevView = (ImageView)findViewById(R.id.prev);
    if (prevView != null)
    {
      prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = (ImageView)findViewById(R.id.next);
    if (nextView != null)
    {
      nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleView != null)
    {
      shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatView != null)
    {
      repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalView = (TextView)findViewById(R.id.time_total);
    if (totalView != null)
    {
      totalView.setTextColor(accentColor);
    }
  }

  /**
   * Back from the write-settings screen: if it now allows writing and a flow is pending, it
   * continues with storage permission; otherwise the pending state is cleared.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent)
  {
    if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST)
    {
      if (canWriteSettings())
      {
        if (permissionRequestCode != -1 && permissionRequestIndex != -1)
        {
          requestStoragePermission(permissionRequestCode, permissionRequestIndex);
        }
      }
      else
      {
        permissionRequestCode = -1;
        permissionRequestIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  /**
   * The first grant result decides; a denial just clears the pending state. Other codes go to the
   * superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // permissionRequestIndex holds the playlist index stored when the flow began.
    switch (requestCode)
    {
      case PERMISSION_REQUEST_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setItemAsSound(permissionRequestIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case PERMISSION_REQUEST_NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setItemAsSound(permissionRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case PERMISSION_REQUEST_ALARM:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setItemAsSound(permissionRequestIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    permissionRequestCode = -1;
    permissionRequestIndex = -1;
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  /**
   * For expandable lists, restarts the manager step that matches its saved status: EXPANDED
   * expands again and SAVED reloads with a one-day max age.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if(playlistExpandable)
    {
      AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
      PlaylistStatus status = Audio303002_PlaylistManager.readStatus(this);
      if(status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if(status == PlaylistStatus.SAVED)
      {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // The scroll position is saved on every pause so refreshAdapter can restore it.
    savePlaylistPosition();
    retainingInstance = false;
  }

  /**
   * Binds the playback service with the START action unless a bind exists or is pending, binds the
   * cache service, and registers the three receivers. The playback UI is then refreshed, though
   * audioService stays stale until the new connection arrives.
   */
  @Override
  protected void onStart()
  {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);
    if(serviceBound == false && serviceBinding == false)
    {
      serviceBinding = true;
      Intent play = new Intent("com.mivorio.dev638744.app785905.audio.action.START", null, this, AudioService.class);
      play.putExtra("com.mivorio.dev638744.app785905.extra.PLAYER_TYPE", TYPE_PLAY);
      bindService(play, audioServiceConnection, BIND_AUTO_CREATE);
    }
    if (cacheBound == false)
    {
      Intent cacheIntent = new Intent("com.mivorio.dev638744.app785905.AudioCache.action.START", null, this, AudioCacheService.class);
      // The bind result is stored as cacheBound, so a refused bind is tried again at the next
      // start.
      cacheBound = bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev638744.app785905.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev638744.app785905.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev638744.app785905.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev638744.app785905.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev638744.app785905.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
      {
        registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev638744.app785905.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev638744.app785905.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
      {
        registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev638744.app785905.Audio303002.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev638744.app785905.Audio303002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev638744.app785905.Audio303002.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev638744.app785905.Audio303002.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev638744.app785905.Audio303002.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
      {
        registerReceiver(playlistReceiver, filter);
      }
    }
    refreshPlaybackUi();
  }

  /**
   * Finds the seek bar again on each call and enables it only while the service plays this
   * playlist. When prepared, the bar's maximum is the duration and the times are filled, with -1
   * values shown as "0:00". While playing, the once-a-second updater starts.
   */
  private void refreshPlaybackUi()
  {
    seekBar = (SeekBar)findViewById(R.id.seekbar);

    if (seekBar != null)
    {
      if (audioService != null && isCurrentPlaying())
      {
        seekBar.setEnabled(true);
        if (audioService.isPrepared())
        {
          seekBar.setMax(audioService.getDuration());
          if (titleView == null)
          {
            setTitleText(audioService.getTrackTitle());
          }
          int position = audioService.getPosition();
          if (position == -1)
          {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          else
          {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormat.formatTime(position));
          }
          int duration = audioService.getDuration();
          if (duration != -1)
          {
            setTotalTime(TimeFormat.formatTime(duration));
          }
          else
          {
            setTotalTime("0:00");
          }
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(seekUpdater, 1000);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            // Only user drags seek, and only while this playlist is current; the elapsed time
            // follows the thumb either way.
            if (fromUser)
            {
              if (audioService != null)
              {
                if (isCurrentPlaying())
                {
                  audioService.seekTo(progress);
                }
                setCurrentTime(format(progress));
              }
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar)
          {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar)
          {
          }
        });
        // Passes isPlaying() so a paused current track shows the play button.
        updatePlayPauseVisibility(audioService.isPlaying());
      }
      else
      {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Before API level 23 there is no separate write-settings permission, so it counts as granted.
   */
  private boolean canWriteSettings()
  {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE makes it false.
   */
  private boolean isPhoneAvailable()
  {
    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Stores the pending flow and offers the system screen that lets this package write settings;
   * onActivityResult picks the flow up again under WRITE_SETTINGS_PERMISSION_REQUEST.
   */
  private void requestWriteSettingsPermission(int requestCode, int itemIndex)
  {
    permissionRequestCode = requestCode;
    permissionRequestIndex = itemIndex;

    showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int id)
      {
        switch (id)
        {
          case DialogInterface.BUTTON_NEGATIVE:
            permissionRequestCode = -1;
            permissionRequestIndex = -1;
            break;
          case DialogInterface.BUTTON_POSITIVE:
            Intent requestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            requestIntent.setData(Uri.parse("package:com.mivorio.dev638744.app785905"));
            startActivityForResult(requestIntent, WRITE_SETTINGS_PERMISSION_REQUEST);
            break;
          default:
            permissionRequestCode = -1;
            permissionRequestIndex = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialogInterface)
      {
        permissionRequestCode = -1;
        permissionRequestIndex = -1;
      }
    });
  }

  /**
   * The playlist is handed to the manager through its static setter before the SAVE intent starts,
   * since the intent carries only the file name.
   */
  private void savePlaylist()
  {
    Intent i = new Intent("com.mivorio.dev638744.app785905.Audio303002.PlaylistManager.action.SAVE", null, this, Audio303002_PlaylistManager.class);
    i.putExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.FILENAME", "Audio303002_playlist.json");
    Audio303002_PlaylistManager.setCurrentPlaylist(playlist);
    startService(i);
  }

  @Override
  public void onClick(View v)
  {
    if (v != null)
    {
      int id = v.getId();
      // Play passes the local current index, or 0 without a list, so the service starts where the
      // list points.
      if(id == R.id.play)
      {
        if(audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          play.putExtra("com.mivorio.dev638744.app785905.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
          play.putExtra("com.mivorio.dev638744.app785905.extra.PLAYER_TYPE", TYPE_PLAY);
          startService(play);
          String eventKey = getEventKey();
          String activityTitle = getActivityTitleForAnalytics();
        }
      }
      else if(id == R.id.pause)
      {
        if(audioService != null)
        {
          Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pause);
        }
      }
      else if(id == R.id.stop)
      {
        if(audioService != null)
        {
          Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stop);
        }
      }
      else if(id == R.id.prev)
      {
        // Previous and next go to the service while this playlist plays. Otherwise they only move
        // the local index and redraw the rows.
        if(isCurrentPlaying())
        {
          Intent previous = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
          startService(previous);
        }
        else
        {
          if(playlist != null)
          {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if(id == R.id.next)
      {
        if(isCurrentPlaying())
        {
          Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(next);
        }
        else
        {
          if(playlist != null)
          {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if(id == R.id.indicator_shuffle)
      {
        // The button toggles between sequential and shuffle, with a toast for each.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
        {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else
        {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if(id == R.id.indicator_repeat)
      {
        // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch(repeatMode)
        {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
   * it.
   */
  private void showToast(String text)
  {
    if(text != null && text.length() > 0)
    {
      if (toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * Saves an expandable list unless the manager is busy, cancels the cache pass, unbinds both
   * services, unregisters the receivers and drops cached views. A playback bind still pending is
   * unbound too. hideRefreshAction clears progressWhenReady.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if(playlistExpandable)
    {
      if(!Audio303002_PlaylistManager.isSavingOrExpanding(this))
      {
        savePlaylist();
      }
    }
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // A bind still waiting for its connection is let go as well.
    if(serviceBound || serviceBinding)
    {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheBound)
    {
      unbindService(cacheServiceConnection);
      cacheBound = false;
      cacheService = null;
    }
    if (audioServiceReceiver != null)
    {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null)
    {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    titleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    // The info fetch is cancelled and the service reference dropped, so no callback reaches this
    // destroyed instance through them.
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingItem = null;
    audioService = null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;

    switch(item.getItemId())
    {
      case R.id.stop:
        if(audioService != null)
        {
          Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stop);
        }
        handled = true;
        break;
      case R.id.share:
        String text = "";
        // A prepared service supplies its own title, unless it is no_track, and the url when
        // sharing it is allowed. Otherwise the text is built from the playlist's current item.
        if(audioService != null && audioService.isPrepared())
        {
          String title = audioService.getTrackTitle();
          if (title != null && title.length() > 0 && title.equals(getString(R.string.no_track)) == false)
          {
            text = getString(R.string.listening_to, title);
          }
          AudioItem item1 = audioService.getCurrentItem();
          if (item1 != null && item1.shouldShareUrl())
          {
            if (text.length() > 0) text += " ";
            text += item1.url;
          }
        }
        else
        {
          if (playlist != null && playlist.getCurrentIndex() != -1)
          {
            AudioItem item1 = playlist.getCurrentItem();
            text = buildNowPlayingText(item1);
          }
        }
        text = text.length() == 0 ?
            getString(R.string.listening_to, AppColors.getDisplayName(this, defaultColor)) :
            text;
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(shareIntent);
        handled = true;
        break;
      // Saves the scroll position, then rebuilds the list through the manager with the spinner
      // showing.
      case R.id.refresh:
        savePlaylistPosition();
        expandPlaylist();
        String eventKey = getEventKey();
        String activityTitle = getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.repeat_mode_off:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      // Always shows the no_current_track toast.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      default:
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Checks the shuffle and repeat submenu entries that match the stored modes before the menu
   * opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
    if(shuffleMode != null)
    {
      SubMenu shuffleMenu = shuffleMode.getSubMenu();
      if(shuffleMenu != null)
      {
        Playlist.ShuffleMode shuffleModeValue = getShuffleMode();
        MenuItem shuffleItem = shuffleMenu.findItem((shuffleModeValue == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if(shuffleItem != null)
        {
          shuffleItem.setChecked(true);
        }
      }
    }
    MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
    if(repeatMode != null)
    {
      SubMenu repeatMenu = repeatMode.getSubMenu();
      if(repeatMenu != null)
      {
        Playlist.RepeatMode repeatModeValue = getRepeatMode();
        int menuItem;
        switch(repeatModeValue)
        {
          case OFF: menuItem = R.id.repeat_mode_off; break;
          case ONE_TRACK: menuItem = R.id.repeat_mode_single; break;
          case ALL_TRACKS: menuItem = R.id.repeat_mode_all; break;
          default: menuItem = R.id.repeat_mode_off;
        }
        MenuItem repeatItem = repeatMenu.findItem(menuItem);
        if(repeatItem != null)
        {
          repeatItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Shows the spinner in the refresh item, or records the request in progressWhenReady when the
   * item does not exist yet.
   */
  private void showRefreshAction()
  {
    if(refreshMenuItem != null)
    {
      refreshMenuItem.setActionView(R.layout.refresh_progress);
      progressWhenReady = false;
    }
    else
    {
      progressWhenReady = true;
    }
  }

  /**
   * Clears the spinner and the deferred request together.
   */
  private void hideRefreshAction()
  {
    if(refreshMenuItem != null)
    {
      refreshMenuItem.setActionView(null);
    }
    progressWhenReady = false;
  }

  /**
   * True only when the service is bound and holds the same playlist as this screen.
   */
  private boolean isCurrentPlaying()
  {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }
}
