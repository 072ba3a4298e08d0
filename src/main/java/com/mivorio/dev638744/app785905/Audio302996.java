/*
 * Runs a playlist screen that lists tracks in a RecyclerView and controls playback through a bound
 * AudioService, while a bound AudioCacheService keeps per-track cache and download state. When the
 * resource arrays describe an expandable playlist, Audio302996_PlaylistManager loads or expands it
 * and reports back by broadcast. Otherwise onCreate builds the playlist directly, and either way
 * mergeServicePlaylist hands the result to the service. Buttons and menus send commands to the
 * service as intents, and the service's state, position and title broadcasts update the seek bar,
 * buttons and title text. onStart binds both services and registers the receivers, and onStop
 * undoes both. Shuffle and repeat modes are kept in a shared preferences file, and the track
 * context menu sets ringtones after permission steps or fetches track info into dialogs.
 */
package com.mivorio.dev638744.app785905;

import android.Manifest;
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
import android.support.v7.app.AlertDialog;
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

/**
 * Acts as its own click listener for the transport buttons, and as the adapter's item-click and
 * context-menu listener, so taps on rows and buttons come back into the methods below.
 */
public class Audio302996 extends MivorioActivity
   implements View.OnClickListener,
   PlaylistAdapter.ItemClickListener,
   PlaylistAdapter.ContextMenuListener
{
   private static boolean s_debugLogging = true;
   /**
    * One static checker serves every instance of the screen; isParentReachable passes it this
    * activity and the fixed key "material".
    */
   private static ParentChecker s_parentChecker = new ParentChecker();

   /**
    * Request codes 1 to 3 are passed to the runtime storage permission request. They also act as
    * the selector in applyRingtone and onRequestPermissionsResult, mapping to the ringtone,
    * notification and alarm types of RingtoneManager.
    */
   private static final int REQUEST_PERMISSION_RINGTONE = 1;
   private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
   private static final int REQUEST_PERMISSION_ALARM = 3;
   /**
    * Used as the startActivityForResult code for the system write-settings screen, so
    * onActivityResult can tell that return apart from other results.
    */
   private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;

   /**
    * Context menu items carry the track position as their item id and one of these values as their
    * group id, and onContextItemSelected dispatches on the group.
    */
   private static final int MENU_GROUP_SET_RINGTONE = 1;
   private static final int MENU_GROUP_SET_NOTIFICATION = 2;
   private static final int MENU_GROUP_SET_ALARM = 3;
   private static final int MENU_GROUP_SHARE = 4;
   private static final int MENU_GROUP_INFO = 6;
   private static final int MENU_GROUP_QUEUE = 11;
   private static final int MENU_GROUP_DOWNLOAD = 12;
   private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
   private static final int MENU_GROUP_PLAY = 14;
   private static final int MENU_GROUP_RESUME = 15;
   private static final int MENU_GROUP_PAUSE = 16;
   private static final int MENU_GROUP_STOP = 17;
   private static final int MENU_GROUP_REWIND = 18;
   private static final int MENU_GROUP_DELETE = 19;

   /**
    * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog: the
    * finished track info and the indeterminate progress shown while fetching it.
    */
   static final int DIALOG_TRACK_INFO = 2;
   static final int DIALOG_LOADING_TRACK_INFO = 3;

   private int m_toolbarColor;
   /**
    * Last text passed to setTrackTitle. It is kept even when the title view is missing, saved in
    * instance state, and compared with the no_track string so a stop does not blank a "no track"
    * message.
    */
   private String m_statusText;
   private AudioService m_audioService;
   private AudioServiceReceiver m_audioReceiver;
   private boolean m_cacheBound;
   private AudioCacheService m_cacheService;
   private SetRingtoneReceiver m_ringtoneReceiver;
   private PlaylistManagerReceiver m_playlistReceiver;
   /**
    * Created each time the cache service connects and cancelled in onStop, so at most one scan
    * from this activity is tracked at a time.
    */
   private CacheStateTask m_cacheTask;
   private View m_trackInfoView;
   /**
    * Scroll offset of the track info dialog's scroll view. onSaveInstanceState captures it and
    * onPrepareDialog restores it; new info resets it to 0.
    */
   int m_trackInfoScrollY;
   /**
    * The six track info strings are filled by setTrackInfo and read by onPrepareDialog, where a
    * null or empty value hides that section's heading, line and text.
    */
   String m_trackInfoTitle;
   String m_trackInfoAlbum;
   String m_trackInfoArtist;
   String m_trackInfoYear;
   String m_trackInfoShoutcast;
   String m_trackInfoDescription;
   /**
    * Item whose info is being fetched. It stays non-null while the loading dialog's fetch is
    * pending and is saved as a Parcelable so a recreated activity knows a fetch was in progress.
    */
   AudioItem m_gettingTrackInfo;
   TrackInfoTask m_trackInfoTask;
   /**
    * Compared by isNewHtml against a live item's url to decide whether its metadata is fetched
    * again. It is volatile so a value written on one thread is seen by others.
    */
   volatile String m_lastBadHtml;
   /**
    * True when the track arrays describe a playlist that the manager must expand. It selects the
    * load or expand path in onCreate and onRestart, and whether onStop saves the playlist.
    */
   private boolean m_playlistExpandable;
   /**
    * When true, playback starts at track 0 once the service has connected or the adapter is set
    * up, and the flag is then cleared so it fires once.
    */
   private boolean m_refreshOnReady;
   private boolean m_retainingInstance;
   protected RecyclerView m_recyclerView;
   protected LinearLayoutManager m_layoutManager;
   private MenuItem m_refreshMenuItem;
   /**
    * Remembers that the refresh spinner was requested before the refresh menu item existed;
    * onCreateOptionsMenu shows the spinner when this is set.
    */
   private boolean m_startProgressWhenReady;
   /**
    * Whether the refresh item stays in the options menu. It is saved across recreation and set
    * from m_playlistExpandable in onCreate.
    */
   private boolean m_needRefreshAction;
   boolean m_showingTrackInfo;
   private Playlist m_playlist;
   private AudioCacheClient m_cacheClient;
   private SeekBar m_seekBar;
   private TextView m_currentTimeView;
   private TextView m_totalTimeView;
   private TextView m_trackTitleView;
   private ImageButton m_playButton;
   private ImageButton m_pauseButton;
   /**
    * -1 means the theme color has not been read yet; onCreate reads it once, and the share text
    * uses it to get a display name.
    */
   int m_themeColor = -1;
   /**
    * Pending ringtone request across the permission dialogs and screens; -1 means none. The second
    * field holds the context menu's track position, which is passed on to setRingtone as the track
    * index.
    */
   private int m_pendingRequestCode = -1;
   private int m_pendingRingtoneType = -1;
   private PlayerType m_playerType = PlayerType.STREAM;
   private Toast m_toast = null;
   /**
    * Tint for controls in their on and off look. Both start at the same value and applyColorTheme
    * replaces them from the toolbar theme or the palette color.
    */
   private int m_activeColor = -536870913;
   private int m_inactiveColor = -536870913;
   /**
    * m_serviceBound is set only by the connection callbacks, while m_bindRequested is set as soon
    * as bindService is called. Together they stop onStart and playTrackAt from binding twice and
    * let onStop unbind a bind whose connection has not arrived yet.
    */
   private boolean m_serviceBound = false;
   private boolean m_bindRequested = false;

   /**
    * All five are true here. They gate which entries onCreateTrackContextMenu adds, whether
    * onContextItemSelected acts on them, and whether the toolbar share action is shown.
    */
   private boolean m_ringtoneMenuEnabled = true,
         m_notificationMenuEnabled = true,
         m_alarmMenuEnabled = true,
         m_shareMenuEnabled = true,
         m_shareOptionEnabled = true;

   /**
    * Flipped on each blinker run to alternate the current-time view between visible and invisible
    * while paused.
    */
   private boolean m_blinkVisible = false;
   /**
    * Created with the activity on its main thread, so work posted here from task callbacks runs
    * where dialogs and views may be touched.
    */
   private final Handler m_handler = new Handler();

   /**
    * The Android orientation (rotation) value the last time it was checked.
    */
   private int m_lastRotation = -1;

   /**
    * Connection for the AudioService bind. On connect it reconciles the two playlists and redraws
    * the controls; on disconnect it only clears the bound flag, leaving m_audioService set.
    */
   private ServiceConnection m_playerConnection = new ServiceConnection()
      {
         @Override
         public void onServiceConnected(ComponentName name, IBinder service)
         {
            // The binder is expected to be a ServiceBinder whose serviceRef holds the running
            // service; any other binder type makes this cast throw.
            m_audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            m_serviceBound = true;

            updateControls();

            // A paused track is shown by blinking the current time, matching what the state
            // broadcast does on Paused.
            if (m_audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
               startBlinking();
            }

            if ((m_playlist != null) && (m_audioService != null))
            {
               Playlist servicePlaylist = m_audioService.getPlaylist();
               // If the service has no playlist or an empty one, it takes ours without autoplay.
               // If it already holds the same playlist, the activity adopts the service's object
               // so the list shows its live index and state. A different playlist is left playing
               // untouched.
               if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
               {
                  m_audioService.setPlaylist(m_playlist);
                  m_audioService.startIndex = 0;
                  m_audioService.setAutoPlay(false);
               }
               else
               {
                  if (m_playlist.isSamePlaylist(servicePlaylist))
                  {
                     m_playlist = servicePlaylist;
                     m_audioService.startIndex = 0;
                     m_audioService.setAutoPlay(false);
                     PlaylistAdapter adapter = (PlaylistAdapter)m_recyclerView.getAdapter();
                     if (adapter != null)
                     {
                        adapter.setPlaylist(servicePlaylist);
                     }
                  }
               }

               // Pending start from setupRecyclerAdapter: when the adapter was ready before the
               // service, the first track starts here instead.
               if (m_refreshOnReady)
               {
                  playTrackAt(0);
                  m_refreshOnReady = false;
               }
            }

            // Shuffle and repeat icons are redrawn from preferences whatever branch ran above.
            shuffleAndRepeatRefresh();
         }

         @Override
         public void onServiceDisconnected(ComponentName name)
         {
            m_serviceBound = false;
         }
      };

   /**
    * Connection for the cache service. The cache file is switched before the scan starts so the
    * scan reads this screen's cache data.
    */
   private ServiceConnection m_cacheConnection = new ServiceConnection()
      {
         @Override
         public void onServiceConnected(ComponentName name, IBinder service)
         {
            m_cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            m_cacheBound = true;

            m_cacheService.switchCacheFile("Audio302996_cache.dat");

            // The scan reads the activity's playlist and services from a background thread, so it
            // needs both set; m_playlist may still be null here, in which case the scan reports no
            // change.
            m_cacheTask = new CacheStateTask();
            m_cacheTask.m_activity = Audio302996.this;
            m_cacheTask.execute();
         }

         @Override
         public void onServiceDisconnected(ComponentName name)
         {
            m_cacheBound = false;
            // The connection is only marked lost here; m_cacheService is cleared by onStop.
            m_cacheClient = null;
         }
      };

   /**
    * Each blinker run shows or hides the current-time text according to m_blinkVisible and then
    * flips it, so two runs make one on-off cycle.
    */
   private BlinkTimer m_blinker = new BlinkTimer(new Runnable()
      {
         public void run()
         {
            if (m_currentTimeView != null)
            {
               if (m_blinkVisible)
               {
                  m_currentTimeView.setVisibility(View.VISIBLE);
               }
               else
               {
                  m_currentTimeView.setVisibility(View.INVISIBLE);
               }

               m_blinkVisible = !m_blinkVisible;
            }
         }
      });

   /**
    * Refreshes the seek bar and time text, and reposts itself 1000 ms later only while the service
    * reports playing, so the loop ends by itself when playback pauses or stops.
    */
   private Runnable m_progressUpdater = new Runnable()
      {
         public void run()
         {
            if (m_audioService != null)
            {
               if (m_seekBar != null)
               {
                  int currentPosition = m_audioService.getPosition();
                  // -1 from getPosition means no known position; the bar still receives that value
                  // and the text shows "0:00".
                  if (currentPosition != -1)
                  {
                     m_seekBar.setProgress(currentPosition);
                     setCurrentTimeText(TimeFormat.formatTime(currentPosition));
                  }
                  else
                  {
                     m_seekBar.setProgress(currentPosition);
                     setCurrentTimeText("0:00");
                  }

                  if (m_audioService.isPlaying())
                  {
                     m_seekBar.postDelayed(m_progressUpdater, 1000);
                  }
               }
            }
         }
      };

   public Audio302996()
   {
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio302996_activity_title);
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   private static String getEventName()
   {
      // Yields "audio_event"; the result is not kept by its callers.
      return "Audio".toLowerCase() + "_event";
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   protected boolean isDetailActivity()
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
      return s_parentChecker.isReachable(this, "material");
   }

   @Override
   protected void onPause()
   {
      super.onPause();
      // The scroll position and playback state are stored on every pause so setupRecyclerAdapter
      // can scroll back to the same row later.
      savePlaylistState();
      m_retainingInstance = false;
   }

   /**
    * Writes the first fully visible row (0 when none is fully visible) plus the playlist's
    * playback state name and current index into this activity's private preferences. Nothing is
    * written when the layout manager does not exist yet, and commit writes synchronously.
    */
   private void savePlaylistState()
   {
      if (m_layoutManager != null)
      {
         int firstVisibleItemPosition = m_layoutManager.findFirstCompletelyVisibleItemPosition();
         if (firstVisibleItemPosition == RecyclerView.NO_POSITION)
         {
            firstVisibleItemPosition = 0;
         }

         SharedPreferences preferences = getPreferences(MODE_PRIVATE);
         if (preferences != null)
         {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
               editor.putInt("listIndex", firstVisibleItemPosition);

               if (m_playlist != null)
               {
                  editor.putString("playerState", m_playlist.playbackState.name());
                  editor.putInt("currentTrack", m_playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   private void savePlaylist()
   {
      // The intent carries only the action and the file name; the Playlist itself is handed over
      // through the manager's static setter just before the service starts, so the setter must
      // come first.
      Intent savePlaylist = new Intent("com.mivorio.dev638744.app785905.Audio302996.PlaylistManager.action.SAVE", null, this,
            Audio302996_PlaylistManager.class);
      savePlaylist.putExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.FILENAME", "Audio302996_playlist.json");
      Audio302996_PlaylistManager.setPlaylist(m_playlist);
      startService(savePlaylist);
   }

   @Override
   public void onClick(View v)
   {
      if (v != null)
      {
         int id = v.getId();
         // Only the play branch hands the playlist to the service; pause and stop only send
         // actions, and do nothing before the service has connected.
         if (id == R.id.play)
         {
            if (m_audioService != null)
            {
               // The service takes our playlist and is asked to play our current index. For
               // example, with row 4 selected the intent carries TRACK_INDEX 4, and 0 when no
               // playlist exists; PLAYER_TYPE is always 0 here.
               m_audioService.setPlaylist(m_playlist);
               m_audioService.startIndex = 0;

               int currentTrack = 0;
               if (m_playlist != null)
               {
                  currentTrack = m_playlist.getCurrentIndex();
               }

               Intent playIntent = new Intent(m_audioService.getPlayAction(), null,
                     Audio302996.this, m_audioService.getClass());
               playIntent.putExtra("com.mivorio.dev638744.app785905.extra.TRACK_INDEX", currentTrack);
               playIntent.putExtra("com.mivorio.dev638744.app785905.extra.PLAYER_TYPE", 0);

               startService(playIntent);
               getEventName();
               getActivityTitleForAnalytics();
            }
         }
         else if (id == R.id.pause)
         {
            if (m_audioService != null)
            {
               Intent pauseIntent = new Intent(m_audioService.getPauseAction(), null,
                     Audio302996.this, m_audioService.getClass());
               startService(pauseIntent);
            }
         }
         else if (id == R.id.stop)
         {
            if (m_audioService != null)
            {
               Intent stopIntent = new Intent(m_audioService.getStopAction(), null,
                     Audio302996.this, m_audioService.getClass());
               startService(stopIntent);
            }
         }
         else if (id == R.id.prev)
         {
            // When the service plays this playlist the step goes to the service. Otherwise only
            // the local current index moves and the rows are redrawn, so nothing starts playing.
            if (isPlayingCurrentPlaylist())
            {
               Intent prevIntent = new Intent(m_audioService.getPrevAction(), null,
                     Audio302996.this, m_audioService.getClass());
               startService(prevIntent);
            }
            else if (m_playlist != null)
            {
               m_playlist.previous();
               RecyclerView.Adapter adapter = m_recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else
            {
               Toast.makeText(Audio302996.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.next)
         {
            if (isPlayingCurrentPlaylist())
            {
               Intent nextIntent = new Intent(m_audioService.getNextAction(), null,
                     Audio302996.this, m_audioService.getClass());
               startService(nextIntent);
            }
            else if (m_playlist != null)
            {
               m_playlist.next(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = m_recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else
            {
               Toast.makeText(Audio302996.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.indicator_shuffle)
         {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, reading the current mode from
            // preferences rather than from the playlist.
            Playlist.ShuffleMode mode = getShuffleMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (id == R.id.indicator_repeat)
         {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for
            // each step.
            Playlist.RepeatMode mode = getRepeatMode();

            switch (mode)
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
    * The pause button is shown only when showPause is true and the service plays this playlist; in
    * every case exactly one of play or pause is visible. Both buttons are looked up lazily and
    * cached.
    */
   private void updatePlayPauseButtons(boolean showPause)
   {
      if (showPause && isPlayingCurrentPlaylist())
      {
         showPause = true;
      }
      else
      {
         showPause = false;
      }

      if (m_playButton == null)
      {
         m_playButton = (ImageButton)findViewById(R.id.play);
      }
      if (m_playButton != null)
      {
         if (showPause)
         {
            m_playButton.setVisibility(View.GONE);
         }
         else
         {
            m_playButton.setVisibility(View.VISIBLE);
         }
      }

      if (m_pauseButton == null)
      {
         m_pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (m_pauseButton != null)
      {
         if (showPause)
         {
            m_pauseButton.setVisibility(View.VISIBLE);
         }
         else
         {
            m_pauseButton.setVisibility(View.GONE);
         }
      }
   }

   private void startBlinking()
   {
      if (m_blinker != null)
      {
         m_blinker.start();
      }
   }

   /**
    * Stopping the blinker leaves the time view visible, so a blink caught in its hidden phase does
    * not stay hidden.
    */
   private void stopBlinking()
   {
      if ((m_blinker != null) && (m_currentTimeView != null))
      {
         m_blinker.stop();
         m_currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Puts the bar and current-time text back to zero; the bar is looked up if onStop has cleared
    * the cached reference.
    */
   private void resetProgress()
   {
      if (m_seekBar == null)
      {
         m_seekBar = (SeekBar)findViewById(R.id.seekbar);
      }
      if (m_seekBar != null)
      {
         m_seekBar.setProgress(0);
      }
      setCurrentTimeText("0:00");
   }

   /**
    * Receives state change broadcast Intents from the AudioService.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      /**
       * Every branch is skipped while the service plays a different playlist, so another screen's
       * playback does not change these controls.
       */
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if (isPlayingCurrentPlaylist())
         {
            if ("com.mivorio.dev638744.app785905.broadcast.STATE_CHANGED".equals(action))
            {
               String state = intent.getStringExtra("com.mivorio.dev638744.app785905.extra.STATE");
               intent.getIntExtra("com.mivorio.dev638744.app785905.extra.PLAYER_TYPE", 0);
               // The state extra must be the name of a PlaybackState constant; Enum.valueOf throws
               // for any other string.
               AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
               switch (playbackState)
               {
                  // While a track prepares, the title is taken from the service, the pause button
                  // is shown and the time starts at "0:00".
                  case Preparing:
                     if (m_audioService != null)
                     {
                        String trackTitle = m_audioService.getTrackTitle();
                        setTrackTitle(trackTitle);
                     }

                     updatePlayPauseButtons(true);
                     stopBlinking();

                     if (m_seekBar != null)
                     {
                        m_seekBar.setProgress(0);
                     }
                     setCurrentTimeText("0:00");
                     break;

                  case Stopped:
                     resetProgress();
                     updatePlayPauseButtons(false);
                     stopBlinking();

                     // On stop the title is cleared unless it already shows the no_track text, so
                     // that message survives a stop.
                     if ((m_statusText != null) && !m_statusText.equals(getString(R.string.no_track)))
                     {
                        setTrackTitle("");
                     }
                     break;

                  case Playing:
                     updateControls();
                     updatePlayPauseButtons(true);
                     stopBlinking();
                     break;

                  case Paused:
                     updatePlayPauseButtons(false);
                     startBlinking();
                     break;

                  default:
                     break;
               }

               // Each state change redraws the rows so per-row play indicators follow the service.
               RecyclerView.Adapter adapter = m_recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else if ("com.mivorio.dev638744.app785905.broadcast.POSITION_CHANGED".equals(action))
            {
               if (m_seekBar != null)
               {
                  // The position extra defaults to 0 when absent. For example, 75000 moves the bar
                  // to 75000 and formats the time text through TimeFormat.
                  int seekPosition = intent.getIntExtra("com.mivorio.dev638744.app785905.extra.SEEK_POSITION", 0);
                  m_seekBar.setProgress(seekPosition);
                  setCurrentTimeText(TimeFormat.formatTime(seekPosition));
               }
            }
            else if ("com.mivorio.dev638744.app785905.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
               String nowPlayingText = intent.getStringExtra("com.mivorio.dev638744.app785905.extra.NOW_PLAYING_TEXT");
               // An empty or missing text becomes the no_track string. A non-empty text is blanked
               // when the service is stopped and a real title is currently shown, so a late
               // broadcast does not revive the title after a stop.
               if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
               {
                  nowPlayingText = getString(R.string.no_track);
               }
               else
               {
                  if ((m_audioService != null) &&
                        (m_audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (m_statusText != null) && !m_statusText.equals(getString(R.string.no_track)))
                  {
                     nowPlayingText = "";
                  }
               }

               setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev638744.app785905.broadcast.ERROR".equals(action))
            {
               String errorText = intent.getStringExtra("com.mivorio.dev638744.app785905.extra.ERROR_MESSAGE");
               // A missing error message leaves the title as it was; otherwise the error replaces
               // the title text.
               if (errorText != null)
               {
                  setTrackTitle(errorText);
               }
            }
         }
      }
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
         String action = intent.getAction();
         if ("com.mivorio.dev638744.app785905.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         }
         else if ("com.mivorio.dev638744.app785905.SetRingtoneService.ERROR".equals(action))
         {
         }
      }
   }

   /**
    * Handles broadcasts from the playlist manager service and refreshes the
    * playlist shown in the UI.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      /**
       * Loaded and expanded results are handled the same way: adopt the manager's playlist,
       * restore the stored modes, merge with the service and rebind the adapter. Only a load saves
       * again and redraws controls, and only an expand hides the spinner.
       */
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.mivorio.dev638744.app785905.Audio302996.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Computed before m_playlist is replaced, so it compares the service with the old
            // playlist. It is true when the service has no playlist or already holds this one.
            boolean needMerge = ((m_audioService != null) && ((m_audioService.getPlaylist() == null) || m_audioService.getPlaylist().isSamePlaylist(m_playlist)));

            // The user's stored modes override whatever modes the loaded playlist carries.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist newPlaylist = Audio302996_PlaylistManager.getPlaylist();
            // A null result from the manager keeps the previous playlist and changes nothing.
            if (newPlaylist != null)
            {
               m_playlist = newPlaylist;
               m_playlist.repeatMode = repeatMode;
               m_playlist.shuffleMode = shuffleMode;

               mergeServicePlaylist(m_playlist);

               setupRecyclerAdapter();

               shuffleAndRepeatRefresh();

               // The freshly loaded playlist, with the current modes, is written back to the
               // manager's file.
               savePlaylist();

               if (needMerge)
               {
                  m_audioService.setPlaylist(m_playlist);
                  m_audioService.startIndex = 0;
               }

               updateControls();

               // Paused playback of this playlist shows the blinking time again after the rebind.
               if ((m_audioService != null) && isPlayingCurrentPlaylist()
                     && (m_audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
               {
                  startBlinking();
               }
            }
         }
         else if ("com.mivorio.dev638744.app785905.Audio302996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // Nothing could be loaded from the file, so the playlist is built by expansion
            // instead, which also shows the refresh spinner.
            expandPlaylist();
         }
         else if ("com.mivorio.dev638744.app785905.Audio302996.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            boolean needMerge = ((m_audioService != null) && ((m_audioService.getPlaylist() == null) || m_audioService.getPlaylist().isSamePlaylist(m_playlist)));

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist newPlaylist = Audio302996_PlaylistManager.getPlaylist();
            if (newPlaylist != null)
            {
               m_playlist = newPlaylist;
               m_playlist.repeatMode = repeatMode;
               m_playlist.shuffleMode = shuffleMode;

               mergeServicePlaylist(m_playlist);

               setupRecyclerAdapter();

               shuffleAndRepeatRefresh();

               if (needMerge)
               {
                  m_audioService.setPlaylist(m_playlist);
                  m_audioService.startIndex = 0;
               }
            }

            // The spinner is hidden even when the manager returned no playlist.
            hideRefreshAction();
         }
         else if ("com.mivorio.dev638744.app785905.Audio302996.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String statusString = intent.getStringExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.STATUS");
            if (statusString != null)
            {
               // The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING ends
               // the spinner; other statuses change nothing.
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

   /**
    * Hands a playlist to the service while keeping the service's notion of the current track. For
    * example, if the service played index 2 and its old list still shows that item at 2, the new
    * list gets index 2. If not, the playing item is searched in the new list, first as an item and
    * then by url, and an invalid result leaves the index unchanged. A service playing an unrelated
    * playlist is left alone.
    */
   private void mergeServicePlaylist(Playlist playlist)
   {
      if ((m_audioService != null) && (playlist != null))
      {
         Playlist servicePlaylist = m_audioService.getPlaylist();
         if (servicePlaylist != null)
         {
            // When the service already holds the very playlist in m_playlist there is nothing to
            // match, and only the playback state is copied below.
            if (!servicePlaylist.isIdentical(m_playlist))
            {
               if (!servicePlaylist.isSamePlaylist(playlist))
               {
                  return;
               }

               // Use the old current index first.
               int currentIndex = servicePlaylist.getCurrentIndex();

               // If there isn't an old current index, or if it doesn't match the current item,
               // then get the current item from the playlist and get the current index from
               // the new playlist.
               if ((currentIndex == -1) ||
                     !AudioItem.areSame(servicePlaylist.getItem(currentIndex), m_audioService.getCurrentItem()))
               {
                  AudioItem currentItem = m_audioService.getCurrentItem();
                  if (currentItem != null)
                  {
                     currentIndex = playlist.indexOf(currentItem);
                     if (currentIndex == -1)
                     {
                        // The item may not have an ID, try to match just the URL.
                        currentIndex = playlist.indexOf(currentItem.url);
                     }
                  }
                  else
                  {
                     currentIndex = -1;
                  }
               }

               if (playlist.isValidIndex(currentIndex))
               {
                  playlist.setCurrentIndex(currentIndex);
               }
            }

            // The new playlist takes the service's playback state so rows show the right play or
            // pause look.
            playlist.playbackState = m_audioService.getPlaybackState();
         }

         // Also reached when the service had no playlist; then the new one is simply installed,
         // starting at 0.
         m_audioService.setPlaylist(playlist);
         m_audioService.startIndex = 0;
      }
   }

   /**
    * Marks the position current, then starts playback only if the adapter returns an item there
    * and the service is connected. With no adapter or no service, only the current index changes.
    */
   private void playTrackAt(int position)
   {
      if (m_playlist != null)
      {
         m_playlist.setCurrentIndex(position);
      }

      AudioItem item = null;
      PlaylistAdapter adapter = (PlaylistAdapter)m_recyclerView.getAdapter();
      if (adapter != null)
      {
         item = adapter.getItem(position);
      }

      if ((item != null) && (m_audioService != null))
      {
         m_audioService.setPlaylist(m_playlist);
         m_audioService.startIndex = 0;
         m_audioService.setAutoPlay(false);

         Intent intent = new Intent(m_audioService.getPlayAction(), null,
               Audio302996.this, m_audioService.getClass());
         intent.putExtra("com.mivorio.dev638744.app785905.extra.TRACK_INDEX", position);
         startService(intent);

         // Clearing the cached title view makes updateControls fetch the new title from the
         // service, since it sets the title only when this reference is null.
         m_trackTitleView = null;

         if (!m_serviceBound)
         {
            m_bindRequested = true;
            // If the service connection is gone, the play intent is reused for the bind, and the
            // connection callback redraws the controls once it arrives.
            bindService(intent, m_playerConnection, Context.BIND_AUTO_CREATE);
         }
         else
         {
            updateControls();
         }
      }
   }

   private void shuffleAndRepeatRefresh()
   {
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
   }

   /**
    * The seek bar is looked up again on each call because onStop clears it. It is enabled only
    * while the service plays this playlist; max and text come from the service's duration, and a
    * fresh listener is set each time.
    */
   private void updateControls()
   {
      m_seekBar = (SeekBar)findViewById(R.id.seekbar);

      if ((m_seekBar != null))
      {
         if ((m_audioService != null) && isPlayingCurrentPlaylist())
         {
            m_seekBar.setEnabled(true);

            if (m_audioService.isPrepared())
            {
               // The duration sets the bar's range, so progress values here and in seeks are in
               // the same units as getPosition and getDuration.
               m_seekBar.setMax(m_audioService.getDuration());

               if (m_trackTitleView == null)
               {
                  String title = m_audioService.getTrackTitle();
                  setTrackTitle(title);
               }

               int currentPosition = m_audioService.getPosition();
               if (currentPosition != -1)
               {
                  m_seekBar.setProgress(currentPosition);
                  setCurrentTimeText(TimeFormat.formatTime(currentPosition));
               }
               else
               {
                  m_seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
               }

               int duration = m_audioService.getDuration();
               if (duration != -1)
               {
                  setTotalTimeText(TimeFormat.formatTime(duration));
               }
               else
               {
                  setTotalTimeText("0:00");
               }

               if (m_audioService.isPlaying())
               {
                  // Starts the once-per-second progress loop only while the service is actually
                  // playing.
                  m_seekBar.postDelayed(m_progressUpdater, 1000);
               }
            }
            else
            {
               m_seekBar.setProgress(0);
            }

            m_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
               {
                  @Override
                  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                  {
                     // Only user drags seek, and only while the service plays this playlist; the
                     // time text follows the drag in any case.
                     if (fromUser && (m_audioService != null))
                     {
                        if (isPlayingCurrentPlaylist())
                        {
                           m_audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormat.formatTime(progress));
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

            // Shows pause while playing and play otherwise, subject to the current-playlist check
            // inside updatePlayPauseButtons.
            updatePlayPauseButtons(m_audioService.isPlaying());
         }
         else
         {
            m_seekBar.setEnabled(false);
         }
      }
   }

   /**
    * Asks the manager to load the saved playlist file. maxAge is sent in milliseconds: onCreate
    * and onRestart use 86400000, which is 24 hours, and onCreate uses 0 when restoring a track
    * info dialog.
    */
   private void loadPlaylist(long maxAge)
   {
      Intent loadPlaylist = new Intent("com.mivorio.dev638744.app785905.Audio302996.PlaylistManager.action.LOAD", null, this,
            Audio302996_PlaylistManager.class);
      loadPlaylist.putExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.FILENAME", "Audio302996_playlist.json");
      loadPlaylist.putExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

      startService(loadPlaylist);
   }

   /**
    * Builds an empty automatic playlist with this screen's key, the stored modes and this class's
    * name, and hands it to the manager through its static setter before the start. The intent
    * names the four track arrays by resource id, and the manager saves the file after expanding.
    */
   private void expandPlaylist()
   {
      Intent expandPlaylist = new Intent("com.mivorio.dev638744.app785905.Audio302996.PlaylistManager.action.EXPAND", null, getApplicationContext(),
            Audio302996_PlaylistManager.class);
      Playlist.Builder builder = new Playlist.Builder(this);
      builder.playlistKey = "Audio302996/playlist_785905_638744_302996";
      builder.creationMode = Playlist.CreationMode.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.className = getClass().getName();
      Audio302996_PlaylistManager.setPlaylist(builder.build());
      expandPlaylist.putExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.FILES_RES_ID", R.array.Audio302996_track_files);
      expandPlaylist.putExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio302996_track_titles);
      expandPlaylist.putExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio302996_track_descriptions);
      expandPlaylist.putExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio302996_track_types);
      expandPlaylist.putExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.FILENAME", "Audio302996_playlist.json");
      expandPlaylist.putExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(expandPlaylist);

      showRefreshAction();
   }

   /**
    * Creates the adapter on first use and afterwards only swaps its playlist, so the RecyclerView
    * keeps one adapter. It then scrolls to the saved row, and when a start is pending it plays the
    * first track.
    */
   private void setupRecyclerAdapter()
   {
      if (m_recyclerView != null)
      {
         if (m_recyclerView.getAdapter() == null)
         {
            m_recyclerView.setAdapter(new PlaylistAdapter(this,
                  this, this, m_playlist, R.layout.audio_list_row_audio302996));
         }
         else
         {
            PlaylistAdapter adapter = (PlaylistAdapter)m_recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.setPlaylist(m_playlist);
            }
         }

         SharedPreferences preferences = getPreferences(MODE_PRIVATE);
         if (preferences != null)
         {
            int listIndex = preferences.getInt("listIndex", 0);
            if (m_layoutManager != null)
            {
               m_layoutManager.scrollToPosition(listIndex);
            }
         }

         if (m_refreshOnReady && (m_playlist != null) && (m_audioService != null))
         {
            boolean isPlaylistPlaying = m_playlist.isSamePlaylist(m_audioService.getPlaylist());
            // Playback starts only if the service is stopped, or paused on a different playlist,
            // so a paused track of this playlist is left where it was.
            if ((m_audioService.isStopped() || (m_audioService.isPaused() && !isPlaylistPlaying)))
            {
               playTrackAt(0);
            }

            m_refreshOnReady = false;
         }
      }
   }

   /**
    * The stored name defaults to SEQUENTIAL, so the fallbacks to the playlist, then the service,
    * then SEQUENTIAL are reached only when the preferences object is null. A stored name that is
    * not a constant makes valueOf throw.
    */
   private Playlist.ShuffleMode getShuffleMode()
   {
      Playlist.ShuffleMode mode = null;

      SharedPreferences preferences = getSharedPreferences("com.mivorio.dev638744.app785905.AudioActivity", MODE_PRIVATE);
      if (preferences != null)
      {
         String playlistMode = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
         mode = Playlist.ShuffleMode.valueOf(playlistMode);
      }

      if (mode == null)
      {
         if (m_playlist != null)
         {
            mode = m_playlist.shuffleMode;
         }
         else if (m_audioService != null)
         {
            mode = m_audioService.getShuffleMode();
         }
         else
         {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return mode;
   }

   /**
    * Same lookup as getShuffleMode under the REPEAT_MODE key, with OFF as both the stored default
    * and the last fallback.
    */
   private Playlist.RepeatMode getRepeatMode()
   {
      Playlist.RepeatMode mode = null;

      SharedPreferences preferences = getSharedPreferences("com.mivorio.dev638744.app785905.AudioActivity", MODE_PRIVATE);
      if (preferences != null)
      {
         String playlistMode = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
         mode = Playlist.RepeatMode.valueOf(playlistMode);
      }

      if (mode == null)
      {
         if (m_playlist != null)
         {
            mode = m_playlist.repeatMode;
         }
         else if (m_audioService != null)
         {
            mode = m_audioService.getRepeatMode();
         }
         else
         {
            mode = Playlist.RepeatMode.OFF;
         }
      }

      return mode;
   }

   /**
    * True only when both the service and a playlist exist and isSamePlaylist matches them; most
    * controls consult this before talking to the service.
    */
   private boolean isPlayingCurrentPlaylist()
   {
      return ((m_audioService != null) &&
            (m_playlist != null) &&
            (m_playlist.isSamePlaylist(m_audioService.getPlaylist())));
   }

   /**
    * The system write-settings grant exists from API level 23 (M); on older releases this returns
    * true.
    */
   private boolean canWriteSettings()
   {
      boolean allowed = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         allowed = Settings.System.canWrite(this);
      }

      return allowed;
   }

   /**
    * Counts as a phone unless the telephony manager reports PHONE_TYPE_NONE; a missing telephony
    * manager also counts as a phone.
    */
   private boolean hasPhoneService()
   {
      boolean phoneSupported = true;
      TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      if ((telephonyManager != null) && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE))
      {
         phoneSupported = false;
      }

      return phoneSupported;
   }

   /**
    * Requires the cache service, a non-empty url, and a file at the path the service maps that url
    * to.
    */
   private boolean isCachedFileAvailable(String url)
   {
      return (m_cacheService != null) && (url != null) && (url.length() > 0)
            && new File(m_cacheService.getFilePath(url)).exists();
   }

   /**
    * The storage step of setting a sound. The request code picks the type and the second argument
    * is the track position. Both are stored first because the rationale dialog or the system
    * permission request finishes later, in onRequestPermissionsResult.
    */
   private void applyRingtone(int requestCode, int ringtoneType)
   {
      m_pendingRequestCode = requestCode;
      m_pendingRingtoneType = ringtoneType;

      if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      {
         // When the system asks for an explanation, the app's own dialog comes first; OK triggers
         // the real permission request and every other outcome clears the pending state.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
               Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            showPermissionDialog(
                  getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener()
                     {
                        public void onClick(DialogInterface dialog, int which)
                        {
                           switch (which)
                           {
                              case Dialog.BUTTON_NEGATIVE:
                                 m_pendingRequestCode = -1;
                                 m_pendingRingtoneType = -1;
                                 break;

                              case Dialog.BUTTON_POSITIVE:
                                 ActivityCompat.requestPermissions(
                                       Audio302996.this,
                                       new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                       m_pendingRequestCode);
                                 break;

                              default:
                                 m_pendingRequestCode = -1;
                                 m_pendingRingtoneType = -1;
                                 break;
                           }
                        }
                     },
                  new DialogInterface.OnCancelListener()
                     {
                        public void onCancel(DialogInterface dialog)
                        {
                           m_pendingRequestCode = -1;
                           m_pendingRingtoneType = -1;
                        }
                     });
         }
         else
         {
            // Without a rationale the system dialog is requested directly, and its answer arrives
            // in onRequestPermissionsResult under this request code.
            ActivityCompat.requestPermissions(this,
                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                  requestCode);
         }
      }
      else
      {
         // With the permission already held, the request code maps straight to a RingtoneManager
         // type and the stored position becomes the track index for setRingtone.
         switch (requestCode)
         {
            case REQUEST_PERMISSION_RINGTONE:
               setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
               break;

            case REQUEST_PERMISSION_NOTIFICATION:
               setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
               break;

            case REQUEST_PERMISSION_ALARM:
               setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
               break;

            default:
               break;
         }

         m_pendingRequestCode = -1;
         m_pendingRingtoneType = -1;
      }
   }

   /**
    * Builds share text from an item. For example, title "Song", artist "A", no album and year
    * "1999" give "Song (A, 1999)". Without a title the url is used, and a shareable url is
    * appended after a space. The result is wrapped in the listening_to string.
    */
   private String getNowPlayingText(AudioItem item)
   {
      String nowPlayingText = "";
      if (item != null)
      {
         String itemTitle = item.title;
         if ((itemTitle == null) || (itemTitle.length() <= 0))
         {
            String itemUrl = item.url;
            if ((itemUrl != null) && (itemUrl.length() > 0))
            {
               nowPlayingText = item.url;
            }
         }
         else
         {
            nowPlayingText = itemTitle;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = ((artist != null) && (artist.length() > 0));
            boolean hasAlbum = ((album != null) && (album.length() > 0));
            boolean hasYear = ((year != null) && (year.length() > 0));
            // The parenthesised part lists the present fields in the order artist, album, year,
            // joined by ", ", and is left out when all three are empty.
            if (hasArtist || hasAlbum || hasYear)
            {
               nowPlayingText += " (";
               if (hasArtist)
               {
                  nowPlayingText += artist;
                  if (hasAlbum)
                  {
                     nowPlayingText += ", " + album;
                  }
                  if (hasYear)
                  {
                     nowPlayingText += ", " + year;
                  }
               }
               else
               {
                  if (hasAlbum)
                  {
                     nowPlayingText += album;
                     if (hasYear)
                     {
                        nowPlayingText += ", " + year;
                     }
                  }
                  else
                  {
                     if (hasYear)
                     {
                        nowPlayingText += year;
                     }
                  }
               }
               nowPlayingText += ")";
            }

            if (item.shouldShareUrl())
            {
               if (nowPlayingText.length() > 0)
               {
                  nowPlayingText += " ";
               }
               nowPlayingText += item.url;
            }
         }
      }

      nowPlayingText = getString(R.string.listening_to, nowPlayingText);
      return nowPlayingText;
   }

   /**
    * Maps a RingtoneManager type to its display name for toasts; any other value throws
    * IllegalArgumentException.
    */
   private String getRingtoneTypeName(int ringtoneType)
   {
      String name;
      switch (ringtoneType)
      {
         case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;

         case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;

         case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;

         default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
      return name;
   }

   /**
    * Checks, in order: external storage mounted, a playlist present, a valid index, not a live
    * stream, and a phone when the type is ringtone. Each failure shows its own toast. When all
    * pass, SetRingtoneService receives the item, the playlist folder and the type.
    */
   private void setRingtone(int trackIndex, int ringtoneType)
   {
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
      {
         if (m_playlist != null)
         {
            AudioItem audioItem = null;
            if (m_playlist.isValidIndex(trackIndex))
            {
               audioItem = m_playlist.getItem(trackIndex);
            }
            if (audioItem != null)
            {
               if (audioItem.liveInfo.isLive())
               {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
               }
               else if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
               {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
               }
               else
               {
                  Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                  setRingtoneIntent.putExtra("com.mivorio.dev638744.app785905.SetRingtoneService.AUDIO_ITEM", audioItem);
                  setRingtoneIntent.putExtra("com.mivorio.dev638744.app785905.SetRingtoneService.AUDIO_FOLDER", m_playlist.folderPath);
                  setRingtoneIntent.putExtra("com.mivorio.dev638744.app785905.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  startService(setRingtoneIntent);
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
         else
         {
            Toast.makeText(Audio302996.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else
      {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
               Toast.LENGTH_LONG).show();
      }
   }

   /**
    * The same click listener is attached to OK and Cancel and tells them apart by the button id;
    * the cancel listener covers dismissal by back or outside touch.
    */
   private void showPermissionDialog(
      String message,
      DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener)
   {
      new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
         .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Saves what onCreate reads back: pending fetch, the last live url, dialog visibility and
    * scroll, info strings, spinner and menu flags, and the title text.
    */
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      if (m_gettingTrackInfo != null)
      {
         outState.putParcelable("GettingTrackInfo", m_gettingTrackInfo);
      }

      outState.putString("LastBad7Html", m_lastBadHtml);

      outState.putBoolean("ShowingTrackInfo", m_showingTrackInfo);

      // The scroll offset is captured only while the info dialog is showing; otherwise the last
      // known value is not written.
      if (m_showingTrackInfo && (m_trackInfoView != null))
      {
         View scrollView = m_trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null)
         {
            m_trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", m_trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", m_trackInfoTitle);
      outState.putString("TrackInfoAlbum", m_trackInfoAlbum);
      outState.putString("TrackInfoArtist", m_trackInfoArtist);
      outState.putString("TrackInfoYear", m_trackInfoYear);
      outState.putString("TrackInfoShoutcast", m_trackInfoShoutcast);
      outState.putString("TrackInfoDescription", m_trackInfoDescription);

      outState.putBoolean("StartProgressWhenActionReady", m_startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", m_needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", m_playlistExpandable);

      outState.putString("StatusText", m_statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * False for null or for the url recorded as m_lastBadHtml; a live item then shows empty
    * metadata instead of fetching again.
    */
   private boolean isNewHtml(String newHtml)
   {
      return ((newHtml != null) && !newHtml.equals(m_lastBadHtml));
   }

   /**
    * Wires the controls and list, restores saved state, then picks how the playlist is obtained:
    * loading through the manager, building from resources, or waiting on a manager that is already
    * loading.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      setToolbarTitle(R.string.Audio302996_activity_title);

      // The music controls are inflated from a ViewStub; if inflation yields no view, the stub is
      // hidden.
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      if (stub != null)
      {
         stub.setLayoutResource(R.layout.music_controls);
         // NO_ID keeps the inflated layout's own id instead of replacing it with the stub's.
         stub.setInflatedId(View.NO_ID);

         View view = stub.inflate();
         if (view == null)
         {
            stub.setVisibility(View.GONE);
         }
      }

      if (m_playButton == null)
      {
         m_playButton = (ImageButton)findViewById(R.id.play);
      }
      if (m_playButton != null)
      {
         m_playButton.setOnClickListener(Audio302996.this);
      }
      if (m_pauseButton == null)
      {
         m_pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (m_pauseButton != null)
      {
         m_pauseButton.setOnClickListener(Audio302996.this);
      }
      ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
      if (prevButton != null)
      {
         prevButton.setOnClickListener(Audio302996.this);
      }
      ImageButton nextButton = (ImageButton)findViewById(R.id.next);
      if (nextButton != null)
      {
         nextButton.setOnClickListener(Audio302996.this);
      }
      ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null)
      {
         shuffleButton.setOnClickListener(Audio302996.this);
      }
      ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
      if (repeatButton != null)
      {
         repeatButton.setOnClickListener(Audio302996.this);
      }

      m_recyclerView = (RecyclerView)findViewById(R.id.recycler);
      m_recyclerView.setHasFixedSize(true);

      m_layoutManager = new LinearLayoutManager(this);
      m_recyclerView.setLayoutManager(m_layoutManager);

      if (m_themeColor == -1)
      {
         m_themeColor = AppColors.getThemeColor(this);
      }

      boolean onlyLoadFromAssets = false;

      if (savedInstanceState != null)
      {
         m_showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         m_lastBadHtml = savedInstanceState.getString("LastBad7Html");

         m_gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         // A restore in the middle of showing or fetching track info loads the playlist with max
         // age 0.
         onlyLoadFromAssets = m_showingTrackInfo || (m_gettingTrackInfo != null);

         m_trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         m_trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         m_trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         m_trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         m_trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         m_trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         m_trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         m_statusText = savedInstanceState.getString("StatusText");
         if (m_statusText != null)
         {
            // The saved title is restored into the title view at once, before the service
            // reconnects.
            setTrackTitle(m_statusText);
         }

         m_startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

         m_needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         m_playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      // A start pending from a previous instance is dropped here.
      m_refreshOnReady = false;
      // If the manager is already loading, the result will arrive as a broadcast, so no new load
      // starts here.
      if (!Audio302996_PlaylistManager.isLoading(this))
      {
         m_playlistExpandable = Playlist.isExpandable(this, R.array.Audio302996_track_types, R.array.Audio302996_track_files);
         if (m_playlistExpandable)
         {
            m_needRefreshAction = true;
            // 86400000 is sent in milliseconds, that is 24 hours.
            long maxAge = 86400000L;
            if (onlyLoadFromAssets)
            {
               maxAge = 0;
            }
            loadPlaylist(maxAge);
         }
         else
         {
            // A non-expandable playlist is built directly from the four resource arrays, without
            // the manager and without saving to a file.
            Playlist.Builder builder = new Playlist.Builder(this);
            builder.playlistKey = "Audio302996/playlist_785905_638744_302996";
            Playlist.Builder resourceBuilder = builder.fromResources(this, R.array.Audio302996_track_files, R.array.Audio302996_track_titles,
                  R.array.Audio302996_track_descriptions, R.array.Audio302996_track_types);
            resourceBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
            resourceBuilder.shuffleMode = getShuffleMode();
            resourceBuilder.repeatMode = getRepeatMode();
            resourceBuilder.className = getClass().getName();
            m_playlist = resourceBuilder.build();

            setupRecyclerAdapter();
         }
      }
      else
      {
         // While a load runs, expandability is computed only on a fresh start; a restore keeps the
         // saved flags.
         if (savedInstanceState == null)
         {
            m_playlistExpandable = Playlist.isExpandable(this, R.array.Audio302996_track_types,
                  R.array.Audio302996_track_files);
            m_needRefreshAction = m_playlistExpandable;
         }

         // If the manager is expanding, the spinner is requested now, or deferred until the menu
         // exists.
         if (Audio302996_PlaylistManager.isExpanding(this))
         {
            showRefreshAction();
         }
      }

      // Volume keys on this screen adjust the music stream.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
      AdLoader.loadAd(this, contentLayout, AdConfig.AdPosition.CONTENT);

      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
      {
         // Records the current display rotation in m_lastRotation.
         m_lastRotation = display.getRotation();
      }

      // -1 makes applyColorTheme take its colors from the toolbar theme.
      applyColorTheme(-1);
   }

   /**
    * -1 means take the active color from the toolbar theme's foreground; any other value is used
    * directly. The inactive color is derived from the active one through the same theme, and the
    * shuffle and repeat icons start in the inactive color while the other controls use the active
    * color.
    */
   private void applyColorTheme(int color)
   {
      if (color == -1)
      {
         int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
         if (toolbarThemeId != 0)
         {
            m_activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
         }
      }
      else
      {
         m_activeColor = color;
      }

      m_inactiveColor = m_activeColor;

      int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0)
      {
         m_inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), m_activeColor);
      }

      ImageView imageView = (ImageView)findViewById(R.id.play);
      if (imageView != null)
      {
         imageView.setColorFilter(m_activeColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView)findViewById(R.id.pause);
      if (imageView != null)
      {
         imageView.setColorFilter(m_activeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView textView = (TextView)findViewById(R.id.track_title);
      if (textView != null)
      {
         textView.setTextColor(m_activeColor);
      }

      textView = (TextView)findViewById(R.id.time_current);
      if (textView != null)
      {
         textView.setTextColor(m_activeColor);
      }

      imageView = (ImageView)findViewById(R.id.prev);
      if (imageView != null)
      {
         imageView.setColorFilter(m_activeColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView)findViewById(R.id.next);
      if (imageView != null)
      {
         imageView.setColorFilter(m_activeColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView)findViewById(R.id.indicator_shuffle);
      if (imageView != null)
      {
         imageView.setColorFilter(m_inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView)findViewById(R.id.indicator_repeat);
      if (imageView != null)
      {
         imageView.setColorFilter(m_inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      textView = (TextView)findViewById(R.id.time_total);
      if (textView != null)
      {
         textView.setTextColor(m_activeColor);
      }
   }

   /**
    * OFF and unknown modes show the plain repeat icon in the inactive color, ONE_TRACK shows the
    * repeat-one icon in the active color, and ALL_TRACKS shows the plain icon in the active color.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode)
   {
      ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null)
      {
         switch (mode)
         {
            case OFF:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(m_inactiveColor, PorterDuff.Mode.SRC_IN);
               break;

            case ONE_TRACK:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               repeatIndicator.setColorFilter(m_activeColor, PorterDuff.Mode.SRC_IN);
               break;

            case ALL_TRACKS:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
               repeatIndicator.setColorFilter(m_activeColor, PorterDuff.Mode.SRC_IN);
               break;

            default:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(m_inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * SHUFFLE keeps whatever icon is set and only changes the tint to active; the other modes reset
    * the icon and use the inactive tint.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode)
   {
      ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null)
      {
         switch (mode)
         {
            case SEQUENTIAL:
               shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleIndicator.setColorFilter(m_inactiveColor, PorterDuff.Mode.SRC_IN);
               break;

            case SHUFFLE:
               shuffleIndicator.setColorFilter(m_activeColor, PorterDuff.Mode.SRC_IN);
               break;

            default:
               shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleIndicator.setColorFilter(m_inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * A single Toast is reused, so rapid taps replace its text instead of queueing toasts; empty or
    * null messages are ignored.
    */
   private void showToast(String message)
   {
      if ((message != null) && (message.length() > 0))
      {
         if (m_toast == null)
         {
            m_toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (m_toast != null)
         {
            m_toast.setText(message);
            m_toast.show();
         }
      }
   }

   /**
    * Applies the mode to the service and the local playlist, redraws the icon and stores the mode
    * name under REPEAT_MODE. A null message, as the options menu passes, skips the toast.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
   {
      if (m_audioService != null)
      {
         m_audioService.setRepeatMode(repeatMode);
      }

      if (m_playlist != null)
      {
         m_playlist.repeatMode = repeatMode;
      }

      updateRepeatIndicator(repeatMode);

      SharedPreferences preferences = getSharedPreferences("com.mivorio.dev638744.app785905.AudioActivity", MODE_PRIVATE);
      if (preferences != null)
      {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if ((toastMessage != null) && (toastMessage.length() > 0))
      {
         showToast(toastMessage);
      }
   }

   /**
    * Shuffling reorders the local playlist and redraws the rows. The service's playlist is
    * shuffled as well unless hasSameOrder reports it already matches the local order, which avoids
    * reshuffling when both refer to one list. The mode is stored under PLAYLIST_MODE.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
   {
      if (m_playlist != null)
      {
         m_playlist.shuffleMode = shuffleMode;

         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
         {
            m_playlist.shuffle();
            RecyclerView.Adapter adapter = m_recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }

      Playlist servicePlaylist = null;
      if (m_audioService != null)
      {
         servicePlaylist = m_audioService.getPlaylist();
      }

      if (servicePlaylist != null)
      {
         servicePlaylist.shuffleMode = shuffleMode;

         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
         {
            boolean shuffle = (m_playlist != null) ? !servicePlaylist.hasSameOrder(m_playlist) : true;
            if (shuffle)
            {
               servicePlaylist.shuffle();
            }
         }
      }

      updateShuffleIndicator(shuffleMode);

      SharedPreferences preferences = getSharedPreferences("com.mivorio.dev638744.app785905.AudioActivity", MODE_PRIVATE);
      if (preferences != null)
      {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }

      if ((toastMessage != null) && (toastMessage.length() > 0))
      {
         showToast(toastMessage);
      }
   }

   /**
    * The text is recorded even when no title view exists, so onSaveInstanceState and the state
    * broadcasts still see it.
    */
   private void setTrackTitle(String title)
   {
      m_statusText = title;

      if (m_trackTitleView == null)
      {
         m_trackTitleView = (TextView)findViewById(R.id.track_title);
      }
      if (m_trackTitleView != null)
      {
         m_trackTitleView.setText(title);
      }
   }

   private void setCurrentTimeText(String time)
   {
      if (m_currentTimeView == null)
      {
         m_currentTimeView = (TextView)findViewById(R.id.time_current);
      }
      if (m_currentTimeView != null)
      {
         m_currentTimeView.setText(time);
      }
   }

   private void setTotalTimeText(String time)
   {
      if (m_totalTimeView == null)
      {
         m_totalTimeView = (TextView)findViewById(R.id.time_total);
      }
      if (m_totalTimeView != null)
      {
         m_totalTimeView.setText(time);
      }
   }

   /**
    * Binds the AudioService once per start unless a bind is already pending, binds the cache
    * service, and registers the three receivers. Each receiver is registered only when its field
    * is null, and onStop clears the fields, so starts and stops stay paired.
    */
   @Override
   protected void onStart()
   {
      super.onStart();

      m_playerType = PodcastPreferences.getPlayerType(this);

      if (!m_serviceBound && !m_bindRequested)
      {
         m_bindRequested = true;

         Intent playIntent = new Intent("com.mivorio.dev638744.app785905.audio.action.START", null, this, AudioService.class);
         playIntent.putExtra("com.mivorio.dev638744.app785905.extra.PLAYER_TYPE", 0);

         // bindService with BIND_AUTO_CREATE creates the service if needed; the START action and
         // player type ride along on the bind intent.
         bindService(playIntent, m_playerConnection, Context.BIND_AUTO_CREATE);
      }

      if (!m_cacheBound)
      {
         Intent cacheIntent = new Intent("com.mivorio.dev638744.app785905.AudioCache.action.START", null, this, AudioCacheService.class);
         // The flag takes bindService's return value, so a failed bind is retried on the next
         // start.
         m_cacheBound = bindService(cacheIntent, m_cacheConnection, Context.BIND_AUTO_CREATE);
      }

      if (m_audioReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.mivorio.dev638744.app785905.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.dev638744.app785905.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev638744.app785905.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev638744.app785905.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev638744.app785905.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         m_audioReceiver = new AudioServiceReceiver();
         if (m_audioReceiver != null)
         {
            registerReceiver(m_audioReceiver, filter);
         }
      }

      if (m_ringtoneReceiver == null)
      {
         IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev638744.app785905.SetRingtoneService.RINGTONE_SET");
         ringtoneFilter.addAction("com.mivorio.dev638744.app785905.SetRingtoneService.ERROR");
         ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
         m_ringtoneReceiver = new SetRingtoneReceiver();
         if (m_ringtoneReceiver != null)
         {
            registerReceiver(m_ringtoneReceiver, ringtoneFilter);
         }
      }

      if (m_playlistReceiver == null)
      {
         IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev638744.app785905.Audio302996.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistFilter.addAction("com.mivorio.dev638744.app785905.Audio302996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistFilter.addAction("com.mivorio.dev638744.app785905.Audio302996.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistFilter.addAction("com.mivorio.dev638744.app785905.Audio302996.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistFilter.addAction("com.mivorio.dev638744.app785905.Audio302996.PlaylistManager.broadcast.ERROR");
         playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
         m_playlistReceiver = new PlaylistManagerReceiver();
         if (m_playlistReceiver != null)
         {
            registerReceiver(m_playlistReceiver, playlistFilter);
         }
      }

      // Redraws controls from whatever service is known now; a fresh bind redraws again when it
      // connects.
      updateControls();
   }

   @Override
   protected void onStop()
   {
      super.onStop();

      // An expandable playlist is saved on each stop unless the manager is already saving.
      if (m_playlistExpandable && !Audio302996_PlaylistManager.isSaving(this))
      {
         savePlaylist();
      }

      if (m_cacheTask != null)
      {
         // Cancelling interrupts the running scan, which checks isCancelled per item and skips its
         // redraw afterwards.
         m_cacheTask.cancel(true);
         m_cacheTask = null;
      }

      // A service started by play keeps running after this unbind, so playback continues. A bind
      // still waiting for its connection is let go as well.
      if (m_serviceBound || m_bindRequested)
      {
         unbindService(m_playerConnection);
         m_serviceBound = false;
         m_bindRequested = false;
      }

      if (m_cacheBound)
      {
         unbindService(m_cacheConnection);
         m_cacheBound = false;
         // The cache service reference is cleared so the scan and menu actions fall back to
         // intents after a stop.
         m_cacheService = null;
      }

      if (m_audioReceiver != null)
      {
         unregisterReceiver(m_audioReceiver);
         m_audioReceiver = null;
      }

      if (m_ringtoneReceiver != null)
      {
         unregisterReceiver(m_ringtoneReceiver);
         m_ringtoneReceiver = null;
      }

      if (m_playlistReceiver != null)
      {
         unregisterReceiver(m_playlistReceiver);
         m_playlistReceiver = null;
      }

      // Cached views are dropped so the next start looks them up again and the title is refetched.
      m_trackTitleView = null;
      m_seekBar = null;

      // Clears the spinner and the deferred spinner request.
      hideRefreshAction();
   }

   @Override
   protected void onDestroy()
   {
      super.onDestroy();

      // A pending track info fetch is cancelled so its callbacks do not show dialogs for a
      // finished activity.
      if (m_trackInfoTask != null)
      {
         m_trackInfoTask.cancel(true);
         m_trackInfoTask = null;
      }

      m_gettingTrackInfo = null;

      m_audioService = null;
   }

   @Override
   public void onTrackSelected(int trackIndex)
   {
      // Negative positions from the adapter are ignored.
      if (trackIndex >= 0)
      {
         playTrackAt(trackIndex);

         getEventName();
         getActivityTitleForAnalytics();
      }
   }

   /**
    * Pins the share action to the toolbar when sharing is enabled, otherwise removes it. The
    * refresh item is kept and remembered only when a refresh action is needed, and a spinner
    * requested before the menu existed is shown now.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      if (m_shareOptionEnabled)
      {
         MenuItem shareItem = menu.findItem(R.id.share);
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
         menu.removeItem(R.id.share);
      }

      if (m_needRefreshAction)
      {
         m_refreshMenuItem = menu.findItem(R.id.refresh);
         if (m_startProgressWhenReady)
         {
            showRefreshAction();
         }
      }
      else
      {
         m_refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Checks the radio entries of the shuffle and repeat submenus from the stored modes, so the
    * menu matches changes made with the toolbar buttons.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem item = menu.findItem(R.id.shuffle_mode);
      if (item != null)
      {
         SubMenu subMenu = item.getSubMenu();
         if (subMenu != null)
         {
            Playlist.ShuffleMode mode = getShuffleMode();
            item = subMenu.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL) ?
               R.id.shuffle_mode_off :
               R.id.shuffle_mode_on);
            if (item != null)
            {
               item.setChecked(true);
            }
         }
      }

      item = menu.findItem(R.id.repeat_mode);
      if (item != null)
      {
         SubMenu subMenu = item.getSubMenu();
         if (subMenu != null)
         {
            Playlist.RepeatMode mode = getRepeatMode();
            int resId;
            switch (mode)
            {
               case OFF:
                  resId = R.id.repeat_mode_off;
                  break;

               case ONE_TRACK:
                  resId = R.id.repeat_mode_single;
                  break;

               case ALL_TRACKS:
                  resId = R.id.repeat_mode_all;
                  break;

               default:
                  resId = R.id.repeat_mode_off;
                  break;
            }
            item = subMenu.findItem(resId);
            if (item != null)
            {
               item.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * With the menu item present, the spinner layout replaces the icon and the deferred flag
    * clears; without it, the flag defers the spinner to onCreateOptionsMenu.
    */
   private void showRefreshAction()
   {
      if (m_refreshMenuItem != null)
      {
         m_refreshMenuItem.setActionView(R.layout.refresh_progress);
         m_startProgressWhenReady = false;
      }
      else
      {
         m_startProgressWhenReady = true;
      }
   }

   private void hideRefreshAction()
   {
      if (m_refreshMenuItem != null)
      {
         m_refreshMenuItem.setActionView(null);
      }
      m_startProgressWhenReady = false;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = true;

      int id = item.getItemId();

      switch (id)
      {
         case R.id.goto_current_track:
            Toast.makeText(Audio302996.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

         // Refresh saves the scroll position and then rebuilds the playlist by expansion, which
         // shows the spinner until the result arrives.
         case R.id.refresh:
         {
            savePlaylistState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;
         }

         // The repeat entries apply silently, but only when a playlist exists; otherwise the
         // superclass gets the item.
         case R.id.repeat_mode_all:
         {
            if (m_playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else
            {
               handled = false;
            }
            break;
         }

         case R.id.repeat_mode_off:
         {
            if (m_playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else
            {
               handled = false;
            }
            break;
         }

         case R.id.repeat_mode_single:
         {
            if (m_playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else
            {
               handled = false;
            }
            break;
         }

         // Share text prefers the service's title when it is prepared, skipping the no_track
         // string, and appends a shareable url. Otherwise the playlist's current item is used, and
         // empty text falls back to the app display name.
         case R.id.share:
         {
            String nowPlayingText = "";

            if ((m_audioService != null) && m_audioService.isPrepared())
            {
               String currentTitle = m_audioService.getTrackTitle();
               if ((currentTitle != null) && (currentTitle.length() > 0) &&
                  !currentTitle.equals(getString(R.string.no_track)))
               {
                  nowPlayingText = getString(R.string.listening_to, currentTitle);
               }

               AudioItem currentItem = m_audioService.getCurrentItem();
               if ((currentItem != null) && currentItem.shouldShareUrl())
               {
                  if (nowPlayingText.length() > 0)
                  {
                     nowPlayingText += " ";
                  }
                  nowPlayingText += currentItem.url;
               }
            }
            else if ((m_playlist != null) && (m_playlist.getCurrentIndex() != -1))
            {
               nowPlayingText = getNowPlayingText(m_playlist.getCurrentItem());
            }

            if (nowPlayingText.length() == 0)
            {
               nowPlayingText = getString(R.string.listening_to, AppColors.getDisplayName(this, m_themeColor));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(intent);

            break;
         }

         // The mode is applied silently, and handled stays false so the item also reaches the
         // superclass handler.
         case R.id.shuffle_mode_off:
         {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
         }

         case R.id.shuffle_mode_on:
         {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
         }

         case R.id.stop:
         {
            if (m_audioService != null)
            {
               Intent stopIntent = new Intent(m_audioService.getStopAction(), null,
                     Audio302996.this, m_audioService.getClass());
               startService(stopIntent);
            }
            break;
         }

         default:
            handled = false;
            break;
      }

      if (!handled)
      {
         handled = super.onOptionsItemSelected(item);
      }

      return handled;
   }

   /**
    * Entries carry the track index as their item id. The info entry appears only when the item
    * exists, and the ringtone entry only on devices with phone service.
    */
   @Override
   public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
   {
      if (m_playlist != null && m_playlist.isValidIndex(trackIndex))
      {
         AudioItem item = m_playlist.getItem(trackIndex);
         if (item != null)
         {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_INFO, trackIndex, 0,
               R.string.audio_context_menu_track_info);
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (m_ringtoneMenuEnabled && hasPhoneService())
         {
            menu.add(MENU_GROUP_SET_RINGTONE, trackIndex, 0,
                  R.string.audio_context_menu_ringtone);
         }
         if (m_notificationMenuEnabled)
         {
            menu.add(MENU_GROUP_SET_NOTIFICATION, trackIndex, 0,
                  R.string.audio_context_menu_notification_sound);
         }
         if (m_alarmMenuEnabled)
         {
            menu.add(MENU_GROUP_SET_ALARM, trackIndex, 0,
                  R.string.audio_context_menu_alarm_sound);
         }
         if (m_shareMenuEnabled)
         {
            menu.add(MENU_GROUP_SHARE, trackIndex, 0,
                  R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * A position of -1 or an unknown group goes to the superclass; every group handled here reports
    * true even when its checks stop it from acting.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      boolean handled;
      int position = item.getItemId();
      if (position != -1)
      {
         int groupId = item.getGroupId();
         switch (groupId)
         {
            case MENU_GROUP_SET_RINGTONE:
               // The write-settings grant is sought first; applyRingtone then handles the storage
               // permission before the sound is set.
               if (m_ringtoneMenuEnabled)
               {
                  if (canWriteSettings())
                  {
                     applyRingtone(REQUEST_PERMISSION_RINGTONE, position);
                  }
                  else
                  {
                     requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, position);
                  }
               }
               break;

            case MENU_GROUP_SET_NOTIFICATION:
               if (m_notificationMenuEnabled)
               {
                  if (canWriteSettings())
                  {
                     applyRingtone(REQUEST_PERMISSION_NOTIFICATION, position);
                  }
                  else
                  {
                     requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION, position);
                  }
               }
               break;

            case MENU_GROUP_SET_ALARM:
               if (m_alarmMenuEnabled)
               {
                  if (canWriteSettings())
                  {
                     applyRingtone(REQUEST_PERMISSION_ALARM, position);
                  }
                  else
                  {
                     requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM, position);
                  }
               }
               break;

            case MENU_GROUP_SHARE:
               if (m_shareMenuEnabled)
               {
                  Intent shareIntent = null;
                  if (m_playlist != null)
                  {
                     AudioItem audioItem = m_playlist.getItem(position);
                     if (audioItem != null)
                     {
                        String nowPlayingText = getNowPlayingText(audioItem);
                        if (nowPlayingText.length() == 0)
                        {
                           nowPlayingText = getString(R.string.listening_to, AppColors.getDisplayName(this, m_themeColor));
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                     }
                     else
                     {
                        Toast.makeText(Audio302996.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  }
                  else
                  {
                     Toast.makeText(Audio302996.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }

                  if (shareIntent != null)
                  {
                     startActivity(shareIntent);
                  }
               }
               break;

            // Records the item to fetch and shows the loading dialog, whose onPrepareDialog starts
            // the fetch.
            case MENU_GROUP_INFO:
               if (m_playlist != null)
               {
                  AudioItem audioItem = m_playlist.getItem(position);
                  if (audioItem != null)
                  {
                     audioItem.liveInfo.isLive();
                     m_gettingTrackInfo = audioItem;
                     showDialog(DIALOG_LOADING_TRACK_INFO);
                  }
               }
               break;

            // Queue and download both need a downloadable, non-live item. They use the bound cache
            // service when there is one, otherwise a DOWNLOAD intent; queue sends AUTOPLAY true
            // and download sends AUTOPLAY false.
            case MENU_GROUP_QUEUE:
               if (m_playlist != null)
               {
                  AudioItem audioItem = m_playlist.getItem(position);
                  if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.liveInfo.isLive())
                  {
                     if (m_cacheService != null)
                     {
                        m_cacheService.download(audioItem.url, false, true);
                     }
                     else
                     {
                        Intent queueIntent = new Intent("com.mivorio.dev638744.app785905.AudioCache.action.DOWNLOAD",
                              null, getApplicationContext(), AudioCacheService.class);
                        queueIntent.putExtra("com.mivorio.dev638744.app785905.extra.FROM_URI", audioItem.url);
                        queueIntent.putExtra("com.mivorio.dev638744.app785905.extra.AUTOPLAY", true);

                        startService(queueIntent);
                     }

                     getEventName();
                     getActivityTitleForAnalytics();
                  }
               }
               break;

            case MENU_GROUP_DOWNLOAD:
               if (m_playlist != null)
               {
                  AudioItem audioItem = m_playlist.getItem(position);
                  if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.liveInfo.isLive())
                  {
                     if (m_cacheService != null)
                     {
                        m_cacheService.download(audioItem.url, false, false);
                     }
                     else
                     {
                        Intent downloadIntent = new Intent("com.mivorio.dev638744.app785905.AudioCache.action.DOWNLOAD",
                              null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev638744.app785905.extra.FROM_URI", audioItem.url);
                        downloadIntent.putExtra("com.mivorio.dev638744.app785905.extra.AUTOPLAY", false);

                        startService(downloadIntent);
                     }
                  }
               }
               break;

            case MENU_GROUP_CANCEL_DOWNLOAD:
               if ((m_playlist != null) && (m_cacheService != null))
               {
                  AudioItem audioItem = m_playlist.getItem(position);
                  if (audioItem != null)
                  {
                     m_cacheService.cancelDownload(audioItem.url);
                  }
               }
               break;

            case MENU_GROUP_PLAY:
            {
               playTrackAt(position);
               getEventName();
               getActivityTitleForAnalytics();
               break;
            }

            case MENU_GROUP_RESUME:
            {
               playTrackAt(position);
               getEventName();
               getActivityTitleForAnalytics();
               break;
            }

            case MENU_GROUP_PAUSE:
            {
               // Pause and stop act only on the row that is current in the service's playlist, and
               // clear the service's start index and autoplay first.
               if ((m_audioService != null) &&
                  (m_playlist != null) &&
                  (m_playlist.isSamePlaylist(m_audioService.getPlaylist())) &&
                  m_playlist.isCurrentIndex(position))
               {
                  m_audioService.startIndex = 0;
                  m_audioService.setAutoPlay(false);

                  Intent pauseIntent = new Intent(m_audioService.getPauseAction(), null,
                        Audio302996.this, m_audioService.getClass());
                  startService(pauseIntent);
               }
               break;
            }

            case MENU_GROUP_STOP:
            {
               if ((m_audioService != null) &&
                  (m_playlist != null) &&
                  (m_playlist.isSamePlaylist(m_audioService.getPlaylist())) &&
                  m_playlist.isCurrentIndex(position))
               {
                  m_audioService.startIndex = 0;
                  m_audioService.setAutoPlay(false);

                  Intent stopIntent = new Intent(m_audioService.getStopAction(), null,
                        Audio302996.this, m_audioService.getClass());
                  startService(stopIntent);
               }
               break;
            }

            case MENU_GROUP_REWIND:
            {
               // Rewinding the playing row seeks the service to 0 and resets the cached seek
               // position. Other rows only reset the cached position, and without a cache service
               // nothing changes and the rows are not redrawn.
               if ((m_audioService != null) &&
                  (m_playlist != null))
               {
                  boolean updated;
                  if ((m_playlist.isSamePlaylist(m_audioService.getPlaylist())) &&
                     m_playlist.isCurrentIndex(position))
                  {
                     m_audioService.startIndex = 0;
                     m_audioService.setAutoPlay(false);
                     m_audioService.seekTo(0);

                     if (m_cacheService != null)
                     {
                        m_cacheService.setSeekPosition(m_playlist.getItemUrl(position), 0);
                     }
                     updated = true;
                  }
                  else if (m_cacheService != null)
                  {
                     m_cacheService.setSeekPosition(m_playlist.getItemUrl(position), 0);
                     updated = true;
                  }
                  else
                  {
                     updated = false;
                  }

                  if (updated)
                  {
                     RecyclerView.Adapter adapter = m_recyclerView.getAdapter();
                     if (adapter != null)
                     {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;
            }

            case MENU_GROUP_DELETE:
               if (m_playlist != null)
               {
                  AudioItem audioItem = m_playlist.getItem(position);
                  if (audioItem != null)
                  {
                     // Deletion uses the bound cache service, or falls back to a DELETE intent
                     // carrying the item's url.
                     if (m_cacheService != null)
                     {
                        m_cacheService.deleteCachedFile(audioItem.url);
                     }
                     else
                     {
                        Intent deleteIntent = new Intent("com.mivorio.dev638744.app785905.AudioCache.action.DELETE",
                              null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev638744.app785905.extra.FROM_URI", audioItem.url);
                        startService(deleteIntent);
                     }
                  }
               }
               break;

            default:
               return super.onContextItemSelected(item);
         }

         handled = true;
      }
      else
      {
         handled = super.onContextItemSelected(item);
      }

      return handled;
   }

   /**
    * Stores the pending request, then explains before sending the user to the system
    * write-settings screen for this package. The answer returns in onActivityResult under
    * REQUEST_PERMISSION_WRITE_SETTINGS; declining clears the pending state.
    */
   private void requestWriteSettingsPermission(int requestCode, int ringtoneType)
   {
      m_pendingRequestCode = requestCode;
      m_pendingRingtoneType = ringtoneType;

      showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
               {
                  public void onClick(DialogInterface dialog, int which)
                  {
                     switch (which)
                     {
                        case Dialog.BUTTON_NEGATIVE:
                           m_pendingRequestCode = -1;
                           m_pendingRingtoneType = -1;
                           break;

                        case Dialog.BUTTON_POSITIVE:
                           Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                           intent.setData(Uri.parse("package:com.mivorio.dev638744.app785905"));
                           startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
                           break;

                        default:
                           m_pendingRequestCode = -1;
                           m_pendingRingtoneType = -1;
                           break;
                     }
                  }
               },
            new DialogInterface.OnCancelListener()
               {
                  public void onCancel(DialogInterface dialog)
                  {
                     m_pendingRequestCode = -1;
                     m_pendingRingtoneType = -1;
                  }
               });
   }

   /**
    * A grant sets the sound for the stored track with the type matching the request code; a denial
    * does nothing. The pending pair is cleared in every case, including codes passed to the
    * superclass.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      switch (requestCode)
      {
         case REQUEST_PERMISSION_RINGTONE:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
               setRingtone(m_pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
            }
            break;

         case REQUEST_PERMISSION_NOTIFICATION:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
               setRingtone(m_pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

         case REQUEST_PERMISSION_ALARM:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
               setRingtone(m_pendingRingtoneType, RingtoneManager.TYPE_ALARM);
            }
            break;

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      m_pendingRequestCode = -1;
      m_pendingRingtoneType = -1;
   }

   /**
    * After the settings screen returns, a granted permission re-enters applyRingtone, which may
    * still have to ask for storage permission; a refusal drops the pending request.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      if (requestCode == REQUEST_PERMISSION_WRITE_SETTINGS)
      {
         if (canWriteSettings())
         {
            if ((m_pendingRequestCode != -1) && (m_pendingRingtoneType != -1))
            {
               applyRingtone(m_pendingRequestCode, m_pendingRingtoneType);
            }
         }
         else
         {
            m_pendingRequestCode = -1;
            m_pendingRingtoneType = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * The info dialog clears m_showingTrackInfo on OK or cancel, so a later save does not restore
    * it. Cancelling the loading dialog cancels the running fetch and removes the dialog, so it is
    * rebuilt next time.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog;

      switch (id)
      {
         case DIALOG_TRACK_INFO:
         {
            m_trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
               .setCancelable(true)
               .setView(m_trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
               {
                  public void onClick(DialogInterface dialog, int which)
                  {
                     m_showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener()
               {
                  public void onCancel(DialogInterface dialog)
                  {
                     m_showingTrackInfo = false;
                  }
               })
               .create();

            break;
         }

         case DIALOG_LOADING_TRACK_INFO:
         {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               public void onCancel(DialogInterface dialog)
               {
                  if (m_trackInfoTask != null)
                  {
                     m_trackInfoTask.cancel(true);
                     m_trackInfoTask = null;

                     m_gettingTrackInfo = null;
                     removeDialog(DIALOG_LOADING_TRACK_INFO);
                  }
               }
            });
            break;
         }

         default:
            dialog = super.onCreateDialog(id);
            break;
      }

      return dialog;
   }

   /**
    * For the info dialog, fills each section from the stored strings and hides sections whose
    * string is empty. For the loading dialog, starts the fetch matching the item: stream metadata
    * for live items, an asset read, or a file read.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      if (id == DIALOG_TRACK_INFO)
      {
         if (m_showingTrackInfo && (m_trackInfoView != null))
         {
            // The title row stays visible and shows track_has_no_title when there is no title.
            TextView titleTextView = (TextView)m_trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null)
            {
               if ((m_trackInfoTitle != null) && (m_trackInfoTitle.length() > 0))
               {
                  titleTextView.setText(m_trackInfoTitle);
               }
               else
               {
                  titleTextView.setText(getString(R.string.track_has_no_title));
               }
            }

            View artistHeading = m_trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = m_trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)m_trackInfoView.findViewById(R.id.artist_text);
            if ((m_trackInfoArtist != null) && (m_trackInfoArtist.length() > 0))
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
                  artistText.setText(m_trackInfoArtist);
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

            View albumHeading = m_trackInfoView.findViewById(R.id.album_heading);
            View albumLine = m_trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)m_trackInfoView.findViewById(R.id.album_text);
            if ((m_trackInfoAlbum != null) && (m_trackInfoAlbum.length() > 0))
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
                  albumText.setText(m_trackInfoAlbum);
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

            View yearHeading = m_trackInfoView.findViewById(R.id.year_heading);
            View yearLine = m_trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)m_trackInfoView.findViewById(R.id.year_text);
            if ((m_trackInfoYear != null) && (m_trackInfoYear.length() > 0))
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
                  yearText.setText(m_trackInfoYear);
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

            View shoutcastHeading = m_trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = m_trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)m_trackInfoView.findViewById(R.id.shoutcast_text);
            if ((m_trackInfoShoutcast != null) && (m_trackInfoShoutcast.length() > 0))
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
                  shoutcastText.setText(m_trackInfoShoutcast);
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

            View descriptionHeading = m_trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = m_trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)m_trackInfoView.findViewById(R.id.description_text);
            if ((m_trackInfoDescription != null) && (m_trackInfoDescription.length() > 0))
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
                  descriptionText.setText(m_trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);

                  // Scrolling is posted so it runs after layout; before layout the scroll view
                  // would have no content height to scroll through.
                  final ScrollView scrollView = (ScrollView)m_trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null)
                  {
                     // Restore the scroll position once the view has been laid out.
                     scrollView.post(new Runnable()
                     {
                        public void run()
                        {
                           scrollView.scrollTo(0, m_trackInfoScrollY);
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
      else if (id == DIALOG_LOADING_TRACK_INFO)
      {
         // Read into a final local so the listeners below keep the item even after
         // m_gettingTrackInfo is cleared.
         final AudioItem item = m_gettingTrackInfo;
         if (item != null)
         {
            // Live items fetch stream metadata unless isNewHtml rejects the url, in which case the
            // dialog opens at once with empty metadata.
            if (item.liveInfo.isLive())
            {
               if (isNewHtml(item.url))
               {
                  m_gettingTrackInfo = item;

                  final PrimaryAudioResultListener resultListener = new PrimaryAudioResultListener(this, item);
                  TaskListener listener = new TaskListener()
                  {
                     @Override
                     public void onSuccess(Object result)
                     {
                        resultListener.onMetadata((StreamMetadata)result);
                     }

                     @Override
                     public void onFailure(Object result)
                     {
                        // On failure the task's result must be an Integer code; the listener gets
                        // the code and the dialog still opens with empty metadata.
                        resultListener.onError(item.url, ((Integer)result).intValue());
                        showTrackInfo(item, StreamMetadata.empty());
                     }
                  };
                  MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                  m_trackInfoTask = fetchTask;
                  fetchTask.execute(new String[] { item.url });
               }
               else
               {
                  showTrackInfo(item, StreamMetadata.empty());
               }
            }
            else
            {
               m_gettingTrackInfo = item;

               final PrimaryAudioInfoListener infoListener = new PrimaryAudioInfoListener(this, item);
               TaskListener listener = new TaskListener()
               {
                  @Override
                  public void onSuccess(Object result)
                  {
                     infoListener.onTrackInfo((TrackInfo)result);
                  }

                  @Override
                  public void onFailure(Object result)
                  {
                     // A failed file or asset read clears the fetch state and posts a runnable to
                     // the main-thread handler.
                     stopMetadataLoading(Audio302996.this);
                     m_handler.post(new PrimaryAudioInfoFailRunnable(Audio302996.this));
                  }
               };
               // Asset paths join the playlist folder and the item url, for example "audio" and
               // "a.mp3" give "audio/a.mp3", and a null or empty folder uses the url alone. This
               // reads m_playlist, so a playlist must be set.
               if (item.isAsset())
               {
                  AssetFetchTask assetTask = new AssetFetchTask(listener);
                  m_trackInfoTask = assetTask;
                  try
                  {
                     String url = item.url;
                     String folderPath = m_playlist.folderPath;
                     String assetPath = (folderPath != null && !"".equals(folderPath)) ? folderPath + "/" + url : url;
                     // openFd can throw IOException; the catch clears the fetch state and posts a
                     // load runnable instead of showing info.
                     assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                  }
                  catch (IOException e)
                  {
                     e.printStackTrace();
                     m_trackInfoTask = null;
                     m_gettingTrackInfo = null;
                     if (m_handler != null)
                     {
                        m_handler.post(new PrimaryAudioLoadRunnable(this, item));
                     }
                  }
               }
               else
               {
                  FileTrackInfoTask fileTask = new FileTrackInfoTask(listener);
                  m_trackInfoTask = fileTask;
                  fileTask.execute(new String[] { item.url });
               }
            }
         }
         else
         {
            // With no item to fetch, the loading dialog is removed by a posted runnable, so the
            // removal runs after this prepare call returns.
            if (m_handler != null)
            {
               m_handler.post(new Runnable()
               {
                  @Override
                  public void run()
                  {
                     removeDialog(DIALOG_LOADING_TRACK_INFO);
                  }
               });
            }
         }
      }
   }

   /**
    * Metadata counts only when non-null and not the shared empty instance, compared by reference.
    * Its display text is added under the title after two line breaks, and the stream block lists
    * status, listeners, peak, maximum and bitrate on separate lines. Artist, album and year are
    * cleared so those sections hide.
    */
   private void setTrackInfo(AudioItem item, StreamMetadata metadata)
   {
      if ((metadata != null) && (metadata != StreamMetadata.empty()))
      {
         String lineBreak = System.getProperty("line.separator");
         if (metadata.getDisplayText().length() > 0)
         {
            m_trackInfoTitle = item.title + lineBreak + lineBreak + metadata.getDisplayText();
         }
         else
         {
            m_trackInfoTitle = item.title;
         }

         m_trackInfoShoutcast = new StringBuilder()
               .append(metadata.status != 0
                     ? getString(R.string.metadata_status_online)
                     : getString(R.string.metadata_status_offline))
               .append(lineBreak)
               .append(getString(R.string.metadata_current_listeners,
                     Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
               .append(lineBreak)
               .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
               .append(lineBreak)
               .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
               .append(lineBreak)
               .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
               .toString();
      }
      else
      {
         m_trackInfoTitle = item.title;
         m_trackInfoShoutcast = "";
      }

      m_trackInfoArtist = "";
      m_trackInfoAlbum = "";
      m_trackInfoYear = "";
      m_trackInfoDescription = item.description;
   }

   /**
    * The track info is new, so its dialog opens scrolled to the top.
    */
   static void resetTrackInfoState(Audio302996 activity)
   {
      activity.m_trackInfoScrollY = 0;
   }

   /**
    * Nothing to do here: onPrepareDialog fills the track info view when the dialog is shown.
    */
   static void refreshTrackInfoView(Audio302996 activity)
   {
   }

   /**
    * Cancels and forgets the fetch; the activity is passed in because the method is static.
    */
   static void stopMetadataLoading(Audio302996 activity)
   {
      if (activity.m_trackInfoTask != null)
      {
         activity.m_trackInfoTask.cancel(true);
      }
      activity.m_trackInfoTask = null;
      activity.m_gettingTrackInfo = null;
   }

   /**
    * Clears the fetch state at once, then posts the dialog swap to the handler so callers on any
    * thread end up changing dialogs on the main thread: the loading dialog is removed, the info
    * filled, the scroll reset and the info dialog shown.
    */
   void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamMetadata)
   {
      m_trackInfoTask = null;
      m_gettingTrackInfo = null;

      if (m_handler != null)
      {
         m_handler.post(new Runnable()
         {
            @Override
            public void run()
            {
               removeDialog(DIALOG_LOADING_TRACK_INFO);
               setTrackInfo(audioItem, streamMetadata);
               m_trackInfoScrollY = 0;
               m_showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);
               isNewHtml(audioItem.url);
            }
         });
      }
   }

   /**
    * On a restart an expandable playlist reloads the ad and follows the manager's last status:
    * EXPANDED expands again, SAVED loads the file with a 24-hour max age, and other statuses do
    * nothing.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();

      if (m_playlistExpandable)
      {
         AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);

         PlaylistStatus status = Audio302996_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED)
         {
            loadPlaylist(86400000L);
         }
      }
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   /**
    * A primary color of -1 leaves the controls background as it is; the second color always goes
    * to applyColorTheme, where -1 again means the toolbar theme.
    */
   @Override
   protected void onToolbarSwatchReady(int primaryColor, int otherColor)
   {
      if (primaryColor != -1)
      {
         m_toolbarColor = primaryColor;
         LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
         if (controlsLayout != null)
         {
            controlsLayout.setBackgroundColor(m_toolbarColor);
         }
      }

      applyColorTheme(otherColor);
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // Marks a configuration change in progress; onPause sets the flag back to false.
      m_retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Brings the cache state of each playlist item in line with the player state
    * and the cached files.
    */
   final class CacheStateTask extends AsyncTask
   {
      /**
       * Set before execute; the background work reads the playlist and both services through it.
       */
      Audio302996 m_activity;

      /**
       * Runs off the main thread. For each track it clears the cached flag when the file or
       * storage is gone, starts queued downloads when downloading is allowed, and sets PLAYING,
       * STREAMING or PAUSED on the item the service is playing. PLAYING or STREAMING marks on
       * other items are reset to STOPPED. Returns whether anything changed.
       */
      @Override
      protected final Object doInBackground(Object[] params)
      {
         boolean changed;
         if ((m_activity.m_playlist != null) && (m_activity.m_cacheService != null))
         {
            boolean storageAvailable = CacheConditions.isStorageAvailable();
            boolean canDownload = CacheConditions.canDownload();
            if (m_activity.m_audioService != null)
            {
               boolean isCurrentPlaylist = m_activity.m_playlist.isSamePlaylist(m_activity.m_audioService.getPlaylist());
               // For another playlist the empty item stands in as the current item, and the
               // isCurrentPlaylist checks below already exclude those rows.
               AudioItem currentItem = isCurrentPlaylist ? m_activity.m_audioService.getCurrentItem() : AudioItem.empty();
               int count = m_activity.m_playlist.size();
               changed = false;
               // Cancellation is checked before each item, so onStop's cancel stops the scan
               // between items.
               for (int i = 0; i < count && !isCancelled(); i++)
               {
                  AudioItem item = m_activity.m_playlist.getItem(i);
                  if (item != null)
                  {
                     String url = item.url;
                     boolean isCurrentItem = item.matches(currentItem);
                     if (m_activity.m_cacheService.hasItem(url))
                     {
                        CacheItem cacheItem = m_activity.m_cacheService.getItem(url);
                        // A cached mark survives only when storage is available and the file
                        // exists. For example, a deleted file for a cached item turns the flag off
                        // and counts as a change.
                        if (cacheItem.cached && !(storageAvailable && m_activity.isCachedFileAvailable(url)))
                        {
                           m_activity.m_cacheService.setCached(url, false);
                           changed = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        if (canDownload && (state == CacheItem.CacheState.QUEUED))
                        {
                           if (item.isDownloadable() && !item.liveInfo.isLive())
                           {
                              m_activity.m_cacheService.download(item.url, false, false);
                           }
                        }
                        else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                              && (!isCurrentPlaylist || !isCurrentItem))
                        {
                           m_activity.m_cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     if (isCurrentPlaylist && isCurrentItem)
                     {
                        if (m_activity.m_audioService.isPlaying())
                        {
                           if (m_activity.m_audioService.isStreaming())
                           {
                              m_activity.m_cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                              changed = true;
                           }
                           else
                           {
                              m_activity.m_cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                              changed = true;
                           }
                        }
                        else if (m_activity.m_audioService.isPaused())
                        {
                           m_activity.m_cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            }
            else
            {
               // Without the audio service, only the cached flags are checked; playback marks are
               // left as they are.
               int count = m_activity.m_playlist.size();
               changed = false;
               for (int i = 0; i < count && !isCancelled(); i++)
               {
                  AudioItem item = m_activity.m_playlist.getItem(i);
                  if (item != null)
                  {
                     String url = item.url;
                     if (m_activity.m_cacheService.hasItem(url) && m_activity.m_cacheService.getItem(url).cached
                           && !(storageAvailable && m_activity.isCachedFileAvailable(url)))
                     {
                        m_activity.m_cacheService.setCached(url, false);
                        changed = true;
                     }
                  }
               }
            }
         }
         else
         {
            if (m_activity.m_playlist != null)
            {
               AudioCacheService service = m_activity.m_cacheService;
            }
            changed = false;
         }
         return new Boolean(changed);
      }

      @Override
      protected final void onCancelled()
      {
      }

      /**
       * Runs on the main thread and redraws the rows only when the scan changed something and was
       * not cancelled.
       */
      @Override
      protected final void onPostExecute(Object result)
      {
         Boolean changed = (Boolean)result;
         if (!isCancelled() && changed && (m_activity.m_recyclerView != null))
         {
            RecyclerView.Adapter adapter = m_activity.m_recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
