/*
 * Shows a list of tracks, plays them through a bound AudioService, and keeps a cache service's
 * per-track states in step with what is playing. onStart binds the player and cache services and
 * registers three broadcast receivers, and onStop undoes all of it, so service references and
 * receivers are only live between those two calls. The list is either built at once from resource
 * arrays or, when it is expandable, loaded or expanded by Audio302999_PlaylistManager, whose
 * broadcasts swap in the new list and hand it to the service. Shuffle and repeat modes are stored
 * in shared preferences. A context menu offers a track info dialog, setting a track as ringtone,
 * notification or alarm sound behind write-settings and storage permission steps, sharing, and
 * cache downloads.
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

/**
 * The activity is its own click listener for the player controls and its own item-click and
 * context-menu listener for the list; refreshList passes this instance to PlaylistAdapter for all
 * three roles.
 */
public class Audio302999 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sEnabled = true;

	/*-- Member (instance) variables --*/
	int appColor = -1;
	/**
	 * Last text given to setTrackTitle. It is saved and restored with the instance state, so the
	 * title line survives recreation, and the receiver compares it with the no_track string to
	 * decide whether to blank the title.
	 */
	private String statusText;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The activity's own list. onServiceConnected may swap it for the service's instance when
	 * isSamePlaylist matches, and the playlist manager broadcasts replace it with the list they
	 * loaded or expanded.
	 */
	private Playlist playlist;
	/**
	 * Set only when onCreateOptionsMenu runs with needRefreshAction true, and null otherwise, so
	 * showRefreshAction and hideRefreshAction must tolerate null.
	 */
	private MenuItem refreshMenuItem;
	private boolean playlistExpandable = false;
	private boolean needRefreshAction = false;
	/**
	 * Records that showRefreshAction ran before the menu existed; onCreateOptionsMenu checks it
	 * and shows the spinner once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady = false;
	/**
	 * When true, the next service connection or refreshList starts track 0 and clears it; onCreate
	 * always sets it to false.
	 */
	private boolean needsRefresh = false;
	private boolean retainingInstance = false;
    /**
     * Static, so one checker serves every instance of this activity.
     */
    private static ParentChecker sParentChecker = new ParentChecker();

	/*-- Track info --*/
	boolean showingTrackInfo = false;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the track info dialog. It is saved while the dialog is showing,
	 * applied after layout in onPrepareDialog, and reset to 0 whenever new track info arrives.
	 */
	int trackInfoScrollY = 0;
	/**
	 * Inflated when dialog 2 is first created and reused by onPrepareDialog and
	 * onSaveInstanceState to find the dialog's views.
	 */
	private View trackInfoView;
	/**
	 * List type (1 ringtone, 2 notification, 3 alarm) awaiting a permission answer; -1 means
	 * nothing is pending. It doubles as the request code passed to requestPermissions.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist position that goes with pendingRequestCode; both are reset to -1 together whenever
	 * a request ends or is refused.
	 */
	private int pendingItemIndex = -1;

	/*-- Player --*/
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast kept for the activity, so showToast replaces its text rather than queuing a new
     * toast per message.
     */
    private Toast toast = null;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;
	/**
	 * Alpha 0xdf with white; replaced by applyColorTheme before the controls are tinted.
	 */
	private int textColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * Obtained from the binder in onServiceConnected; null before the first connection and after
	 * onDestroy.
	 */
	private AudioService audioService;
	/**
	 * serviceBound and serviceStarting together stop onStart and playTrackAt from binding a second
	 * time while a bind is already in place or in flight.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds the service through serviceRef, so the reference is read with get()
			// rather than the service being cast directly.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// Runs first so the seek bar, times and play/pause buttons reflect the service state
			// as soon as it is known.
			updateSeekBar();
			// A paused service makes the elapsed-time label blink, the same cue the Paused
			// broadcast sets up.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// Reconciles the two lists: an empty service list takes this one without autoplay, a
			// service holding the same list wins so its current index and state show here, and a
			// service holding some other list is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Adopting the service's object means later index changes made by the
						// service are seen by this activity and its adapter without copying.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// A refresh requested before the connection existed is carried out now by starting
				// the first track.
				if (needsRefresh) {
					playTrackAt(0);
					needsRefresh = false;
				}
			}

            // The modes come from preferences, so the indicators match what the user last chose
            // even if the service list differs.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

	/*-- Context menu options --*/
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
	private boolean shareMenuEnabled = true;

	/*-- Playlist caching --*/
	private AudioCacheService cacheService;
	private boolean cacheServiceBound = false;
    private AudioCacheClient cacheDataHolder;
	private CacheUpdateTask cacheUpdateTask;
	/**
	 * Connection to AudioCacheService; on connect it selects this activity's cache file and starts
	 * a CacheUpdateTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;
			// Points the shared cache service at this activity's own data file before any item is
			// queried.
			cacheService.switchCacheFile("Audio302999_cache.dat");

			// The task reads owner.cacheService, so it can only start once the service reference
			// is set here; owner must be assigned before execute.
			cacheUpdateTask = new CacheUpdateTask();
			cacheUpdateTask.owner = Audio302999.this;
			cacheUpdateTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheDataHolder = null;
		}
	};

	/*-- Blinking timer --*/
	private boolean blinkVisible = false;
	/**
	 * Each tick flips blinkVisible and shows or hides the elapsed-time label, giving the paused
	 * blink; the receiver stops the timer and makes the label visible again on Stopped, Preparing
	 * and Playing.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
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

	/*-- Position tracking --*/
	private final Handler handler = new Handler();
	/**
	 * Refreshes the seek bar and elapsed time from the service, then reposts itself one second
	 * later only while the service is playing, so the loop ends on its own when playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int seekPosition = audioService.getPosition();
					// A position of -1 means the service reports none; the label then reads 0:00.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormat.formatTime(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/*-- Rotation tracking --*/
	private int lastRotation = -1;

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Asks the shared checker with the key "material" whether the parent activity can be reached.
     */
    @Override
	protected boolean isParentReachable() {
		return sParentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of possible parent activities, taken from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same title string is used for the toolbar in onCreate.
        return getString(R.string.Audio302999_activity_title);
    }

    @Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Builds the player controls and list, restores saved dialog and refresh state, then either
	 * builds the list from resources or asks the playlist manager to load it, depending on whether
	 * the list is expandable and whether the manager is already busy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio302999_activity_title);

        /*-- Inflate the player controls if saved in a ViewStub --*/
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls may sit in a ViewStub; it is inflated here so the findViewById calls below
        // can reach the play, pause, prev and next views.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated id of NO_ID keeps the id from the inflated layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        /*-- Play button --*/
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        /*-- Pause button --*/
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        /*-- Prev button --*/
        View prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        /*-- Next button --*/
        View next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        /*-- Shuffle indicator --*/
        View shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        /*-- Repeat indicator --*/
        View repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        /*-- RecyclerView --*/
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when adapter content changes.
        recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		/*-- Color --*/
		if (appColor == -1) {
			appColor = AppColors.getThemeColor(this);
		}

		// True when a track info fetch or dialog is being restored; it decides the maximum age of
		// the saved list passed to loadPlaylist below.
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// Equivalent to pendingTrackItem != null || showingTrackInfo.
			trackInfoPending = pendingTrackItem != null ? true : showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restores the title line only when a status had been saved, leaving the layout's own
			// text otherwise.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		// A restored activity never replays the first track automatically.
		needsRefresh = false;

		// When the manager is idle, the activity decides here how to get its list; while it is
		// busy, the result arrives through PlaylistManagerReceiver instead.
		if (!Audio302999_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio302999_track_types, R.array.Audio302999_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Maximum age is one day normally and 0 while track info is being restored; for
				// example a fresh start passes DateUtils.DAY_IN_MILLIS, 86,400,000 ms.
				loadPlaylist((!showingTrackInfo
                        && !trackInfoPending) ? DateUtils.DAY_IN_MILLIS : 0);
			} else {
                // A non-expandable list is built synchronously from the four resource arrays, with
                // modes taken from preferences, and shown at once.
                Playlist.Builder builder = new Playlist.Builder(this);
                // The same key is used in expandPlaylist, so lists built either way share one
                // identity.
                builder.playlistKey = "Audio302999/playlist_785905_638744_302999";
                Playlist.Builder resourceBuilder = builder.fromResources(this,
                                R.array.Audio302999_track_files,
                                R.array.Audio302999_track_titles,
                                R.array.Audio302999_track_descriptions,
                                R.array.Audio302999_track_types);
                resourceBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
			}
		} else {
			/*-- Playlist is still being loaded or expanded --*/
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio302999_track_types, R.array.Audio302999_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Expansion in progress shows the refresh spinner, or defers it until the menu exists.
			if (Audio302999_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Volume keys change the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		/*-- Load ad --*/
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);

		// Reads the display rotation now; no other method in this class reads lastRotation.
		final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
            lastRotation = display.getRotation();
		}

        // -1 tells applyColorTheme to take the text color from the toolbar theme.
        applyColorTheme(-1);
	}

	/**
	 * Builds the two managed dialogs: id 2 is the track info view with an OK button, id 3 an
	 * indeterminate progress dialog shown while track info is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 2:
			// Inflated without a parent, since the AlertDialog supplies the container through
			// setView.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog =
					new AlertDialog.Builder(this)
							.setCancelable(true)
							.setView(trackInfoView)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Clearing the flag on OK or cancel stops onSaveInstanceState
									// from reopening the dialog after recreation.
									showingTrackInfo = false;
								}
							})
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									showingTrackInfo = false;
								}
							})
							.create();
			break;
		case 3:
			dialog = new ProgressDialog(this);
			final ProgressDialog progressDialog = (ProgressDialog)dialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the running fetch, clears the pending item
			// and removes the dialog so the next showDialog(3) creates it afresh.
			progressDialog.setOnCancelListener(new Dialog.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTaskRef != null) {
						trackInfoTaskRef.cancel(true);
						trackInfoTaskRef = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Runs every time showDialog is called. For id 2 it copies the stored track fields into the
	 * view; for id 3 it starts the fetch for pendingTrackItem, so showing the progress dialog is
	 * what launches the work.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or null title falls back to the track_has_no_title text rather than
					// leaving the header blank.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				// Each optional field follows one rule: a null or empty value hides its heading,
				// separator line and text; otherwise all three are shown and the text filled.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the dialog has laid out its
						// content; scrolling earlier would use a zero height and clamp to 0.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							/*-- Restore the saved scroll position once laid out --*/
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// The fetch works on a local copy so the listeners keep the item even after the field
			// is cleared.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				// Live streams fetch stream metadata by URL; other items read tag info from an
				// asset or file.
				if (item.liveInfo.isLive()) {
					// A live stream whose URL equals lastBadHtml skips the fetch and shows empty
					// metadata at once.
					if (isDifferentFromLastBad(item.url)) {
						pendingTrackItem = item;
						final SecondaryAudioResultListener resultListener = new SecondaryAudioResultListener(this, item);
						MetadataFetchTask task = new MetadataFetchTask(new TaskListener() {
							@Override
							public void onSuccess(Object result) {
								resultListener.onMetadata((StreamMetadata) result);
							}

							@Override
							public void onFailure(Object result) {
								// On failure the result is an Integer error code; the empty
								// metadata still opens the info dialog with the track's own title
								// and description.
								resultListener.onError(item.url, ((Integer) result).intValue());
								showTrackInfo(item, StreamMetadata.empty());
							}
						});
						trackInfoTaskRef = task;
						task.execute(new String[] { item.url });
					} else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					// Both listener callbacks hand off to helper classes; a failure stops loading
					// and posts the failure handler to the main thread.
					pendingTrackItem = item;
					final SecondaryAudioInfoListener infoListener = new SecondaryAudioInfoListener(this, item);
					TaskListener listener = new TaskListener() {
						@Override
						public void onSuccess(Object result) {
							infoListener.onTrackInfo((TrackInfo) result);
						}

						@Override
						public void onFailure(Object result) {
							stopMetadataLoading(Audio302999.this);
							handler.post(new SecondaryAudioInfoFailRunnable(Audio302999.this));
						}
					};
					// Asset tracks are opened through the AssetManager, file tracks by URL; both
					// tasks share the same listener.
					if (item.isAsset()) {
						AssetFetchTask task = new AssetFetchTask(listener);
						trackInfoTaskRef = task;
						try {
							String url = item.url;
							String folder = playlist.folderPath;
							// The playlist folder is prefixed when set; for example folder
							// "tracks" and url "a.mp3" give "tracks/a.mp3", and a null or empty
							// folder gives "a.mp3".
							String assetName = folder != null && !"".equals(folder) ? folder + "/" + url : url;
							// openFd throws IOException when the asset cannot be opened as a file
							// descriptor, which the catch below handles.
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
						} catch (IOException e) {
							e.printStackTrace();
							// The task never ran, so its reference and the pending item are
							// cleared and the load runnable is posted instead.
							trackInfoTaskRef = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new SecondaryAudioLoadRunnable(this, item));
							}
						}
					} else {
						FileTrackInfoTask task = new FileTrackInfoTask(listener);
						trackInfoTaskRef = task;
						task.execute(new String[] { item.url });
					}
				}
			} else if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

    /*-- MenuInflater --*/

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (!shareMenuEnabled) {
			menu.removeItem(R.id.share);
		} else {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				share.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Shows a spinner that was requested before the menu existed.
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Calls the base class variant that takes the inflater and a flag, passing false.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem modeMenu = menu.findItem(R.id.shuffle_mode);
		if (modeMenu != null) {
			SubMenu submenu = modeMenu.getSubMenu();
			if (submenu != null) {
				// Any mode other than SEQUENTIAL checks the "on" entry.
				int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem item = submenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu submenu = repeatMenu.getSubMenu();
			if (submenu != null) {
				int itemId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				}
				MenuItem item = submenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles share, repeat, shuffle, stop and refresh; items left unhandled go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.share: {
			// With a prepared service the text is the listening_to string around its track title,
			// plus the item URL when the item allows sharing it; without one it comes from the
			// playlist's current item.
			String text = "";
			if (audioService != null && audioService.isPrepared()) {
				String trackTitle = audioService.getTrackTitle();
				if (trackTitle != null && trackTitle.length() > 0) {
					// The no_track placeholder is not shared as a title.
					if (!trackTitle.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, trackTitle);
					}
				}
				AudioItem playingItem = audioService.getCurrentItem();
				if (playingItem != null && playingItem.shouldShareUrl()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += playingItem.url;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					text = getNowPlayingText(audioItem);
                }
			}
			// Nothing to share falls back to listening_to with the app color's display name.
			if (text.length() == 0) {
                text = getString(R.string.listening_to, AppColors.getDisplayName(this, appColor));
			}
			final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			handled = true;
			break;
		}

		// Repeat items are only handled when a playlist exists; otherwise they fall through to the
		// base class.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		// These cases leave handled false, so the base class also receives the shuffle items.
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		// Stop is sent as a start command so the service acts on it even when this activity is not
		// bound.
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;

		// Saves the scroll position first, then starts expansion, which also shows the refresh
		// spinner.
		case R.id.refresh: {
			savePosition();
			expandPlaylist();

            final String eventKey = getEventKey();
            final String eventName = getActivityTitleForAnalytics();

            handled = true;
			break;
		}

		default:
			break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public void onTrackSelected(int position) {
		if (position >= 0) {
			playTrackAt(position);
            final String eventKey = getEventKey();
            final String eventName = getActivityTitleForAnalytics();
		}
	}

	/**
	 * Group id encodes the action and item id the playlist position, which onContextItemSelected
	 * reads back; invalid positions produce an empty menu.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the position resolves to an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone needs telephony, so devices without a phone radio do not see it.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
	}

    /**
     * Dispatches by group id with the item id as playlist position; an item id of -1 and unknown
     * groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = false;
        final int index = menuItem.getItemId();
        if (index != -1) {
            switch (menuItem.getGroupId()) {
                // Groups 1 to 3 set ringtone, notification or alarm; without write-settings access
                // the settings screen is requested first, and the list type and index are kept for
                // when it returns.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            startSaveWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            startSaveWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            startSaveWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                case 4:
                    if (shareContextEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String text = getNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppColors.getDisplayName(this, appColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Setting pendingTrackItem and showing dialog 3 starts the fetch through
                // onPrepareDialog.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.liveInfo.isLive();
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Downloads a cacheable, non-live item with autoplay; without a bound cache
                // service the request goes as a start intent carrying the URL and autoplay flag.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.liveInfo.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, true);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev638744.app785905.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev638744.app785905.extra.FROM_URI", audioItem.url);
                                cacheIntent.putExtra("com.mivorio.dev638744.app785905.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                            final String eventKey2 = getEventKey();
                            final String eventName2 = getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    /*-- Download the track without playing it --*/
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.liveInfo.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, false);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev638744.app785905.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev638744.app785905.extra.FROM_URI", audioItem.url);
                                cacheIntent.putExtra("com.mivorio.dev638744.app785905.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                case 13:
                    /*-- Cancel the download of this item --*/
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;

                    /*-- Start playing from a specific track --*/
                case 14:
                    playTrackAt(index);
                    final String eventKey = getEventKey();
                    final String eventName = getActivityTitleForAnalytics();
                    break;

                case 15:
                    /*-- Start playing the track clicked --*/
                    playTrackAt(index);

                    final String eventKey3 = getEventKey();
                    final String eventName3 = getActivityTitleForAnalytics();
                    break;

                case 16:
                    /*-- Pause play at the current position --*/
                    if (audioService != null && playlist != null) {
                        boolean playing = false;
                        boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playingThis) {
                            playing = playlist.isCurrentIndex(index);
                        }
                        if (playing) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                        }
                    }
                    break;

                case 17:
                    /*-- Stop playing, resume at the start --*/
                    if (audioService != null && playlist != null) {
                        boolean playing = false;
                        boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playingThis) {
                            playing = playlist.isCurrentIndex(index);
                        }
                        if (playing) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                        }
                    }
                    break;

                // Rewinds the track: the playing item is sought to 0, and any cached item has its
                // stored seek position reset, then the list is redrawn.
                case 18:
                    /*-- Reset currently playing position to zero --*/
                    boolean refresh = false;
                    if (audioService != null && playlist != null) {
                        boolean playing = false;
                        boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playingThis) {
                            playing = playlist.isCurrentIndex(index);
                        }
                        if (playing) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setSeekPosition(playlist.getItemUrl(index), 0);
                            }
                            refresh = true;
                        } else if (cacheService != null) {
                            cacheService.setSeekPosition(playlist.getItemUrl(index), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    /*-- Delete local copy of the track at the given index --*/
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.url);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev638744.app785905.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev638744.app785905.extra.FROM_URI", audioItem.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                // Returns directly so unknown groups are not marked handled.
                default:
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

	/*-- Player control colors from the toolbar swatch --*/
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Writes the keys that onCreate reads back; the dialog scroll is saved only while the dialog
	 * is showing, so it otherwise restores as 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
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

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves the list scroll position and playback state each time the activity leaves the
	 * foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Returning to a stopped activity reloads the ad and asks the manager again: an EXPANDED
	 * status triggers a new expansion, SAVED a reload with a one-day maximum age, and other
	 * statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
            AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);

            PlaylistStatus status = Audio302999_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
		}
	}

	/**
	 * Cancels any running track info fetch so it cannot post results to a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTaskRef != null) {
			trackInfoTaskRef.cancel(true);
			trackInfoTaskRef = null;
		}
		pendingTrackItem = null;

		audioService = null;
	}

	/**
	 * Binds both services and registers the receivers, each guarded so a second onStart without an
	 * onStop does not bind or register twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceStarting) {
			// Set before binding so a repeated onStart before the connection arrives does not bind
			// again.
			serviceStarting = true;
			Intent intent = new Intent("com.mivorio.dev638744.app785905.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev638744.app785905.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound) {
			Intent cacheIntent = new Intent("com.mivorio.dev638744.app785905.AudioCache.action.START", null, this, AudioCacheService.class);
			// The flag takes bindService's return value, so it is true as soon as the bind is
			// accepted, before onServiceConnected runs.
			cacheServiceBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter controlFilter = new IntentFilter("com.mivorio.dev638744.app785905.broadcast.STATE_CHANGED");
			controlFilter.addAction("com.mivorio.dev638744.app785905.broadcast.NOW_PLAYING_TEXT_CHANGED");
			controlFilter.addAction("com.mivorio.dev638744.app785905.broadcast.POSITION_CHANGED");
			controlFilter.addAction("com.mivorio.dev638744.app785905.broadcast.TRACK_CHANGED");
			controlFilter.addAction("com.mivorio.dev638744.app785905.broadcast.ERROR");
			controlFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, controlFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev638744.app785905.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev638744.app785905.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev638744.app785905.Audio302999.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev638744.app785905.Audio302999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev638744.app785905.Audio302999.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev638744.app785905.Audio302999.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev638744.app785905.Audio302999.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Shows whatever the service already reports if it is bound from an earlier start.
		updateSeekBar();
	}

	/**
	 * Saves an expandable list unless the manager is busy, cancels the cache task, unbinds both
	 * services, unregisters the receivers and drops cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Skipping the save while the manager is saving or expanding avoids writing over its
		// pending result.
		if (playlistExpandable && !Audio302999_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		// Both flags are reset so the next onStart binds again. A bind still waiting for its
		// connection is let go as well.
		if (serviceBound || serviceStarting) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheService = null;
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

		// Clearing these cached views makes setTrackTitle and updateSeekBar look them up again
		// next time.
		titleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * Play, pause and stop go to the service as start intents; prev and next move the service when
	 * it plays this list, and otherwise only move the local current index.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The service is given this list each time play is pressed, with the current
					// index as the track to start; a null playlist sends index 0.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.mivorio.dev638744.app785905.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.mivorio.dev638744.app785905.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					final String key = getEventKey();
					final String activityName = getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
                // isCurrentPlaylistPlaying is true only with a non-null service, so the service
                // call below cannot see null.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
                        /*-- Do nothing --*/
                        break;
                }
            }
		}
	}

	/*-- ServiceReceiver to receive state change messages from the audioService --*/
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (isCurrentPlaylistPlaying()) {
                if ("com.mivorio.dev638744.app785905.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev638744.app785905.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev638744.app785905.extra.PLAYER_TYPE", 0);
                    // valueOf throws when the extra is missing or names no known state.
                    final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {

                        // Stopped rewinds the controls to 0:00, shows play, stops the blink, and
                        // blanks the title unless it already reads no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // Preparing shows the incoming title and the pause button, with the timer
                        // reset to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;

                        // Paused starts the blink; the Playing and Stopped branches stop it.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;

                        default:
                            /*-- Nothing to do for other states --*/
                            break;
                    }
                    // Every state change redraws the list so the row states match the service.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev638744.app785905.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev638744.app785905.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.formatTime(seekPosition));
                    }
                } else if ("com.mivorio.dev638744.app785905.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev638744.app785905.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            /*-- Playback is stopped; erase track title --*/
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev638744.app785905.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev638744.app785905.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev638744.app785905.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
			}
		}
	}

	/*-- ServiceReceiver to receive state change messages from the cacheService --*/
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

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
	 * Applies the playlist manager's results: a loaded or expanded list replaces the current one,
	 * keeps the stored modes and is handed to the service; a list that could not be loaded
	 * triggers an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev638744.app785905.Audio302999.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the swap, since it compares the service's list with the list
				// being replaced.
				boolean sendToService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the swap so the new list keeps the user's preferences
                // rather than whatever the file held.
                Playlist.RepeatMode oldRepeat = getRepeatMode();
                Playlist.ShuffleMode oldShuffle = getShuffleMode();
                Playlist newPlaylist = Audio302999_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
		        	updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved again; the expand request already asks the manager to
                    // save after expanding.
                    savePlaylist();
                    if (sendToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();

                    // A paused service that holds the new list gets the blinking timer back.
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
			} else if ("com.mivorio.dev638744.app785905.Audio302999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or stale saved list is rebuilt by expansion.
                expandPlaylist();
			} else if ("com.mivorio.dev638744.app785905.Audio302999.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sendToService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode oldRepeat = getRepeatMode();
                Playlist.ShuffleMode oldShuffle = getShuffleMode();
                Playlist newPlaylist = Audio302999_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
		        	updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (sendToService) {
		            	audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
		            }
                }
                // Expansion finished, so the spinner is removed whether or not a list came back.
                hideRefreshAction();

			} else if ("com.mivorio.dev638744.app785905.Audio302999.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev638744.app785905.Audio302999.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                	// valueOf throws when the status name matches no PlaylistStatus constant.
                	PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

	/*-- Brings the service's playlist in line with a newly loaded one --*/
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Both callers assign newPlaylist to the playlist field before calling, so this
				// compares the service list with the new list itself.
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// When the service's index no longer points at its playing item, the item is
					// looked up in the new list, first as an item and then by URL; for example an
					// item at 3 in the old list that moved to 5 sets index 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1, or one outside the new list, leaves its current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state, so list rows show playing or
				// paused correctly.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException.
	 */
	private String getTypeLabel(int listType) {
        String label;
        switch (listType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + listType);
        }
        return label;
	}

	/**
	 * Sends the chosen item, its playlist folder and the type to SetRingtoneService after checking
	 * that external storage is mounted, the item exists and is not live, and that a ringtone is
	 * only set on a device with telephony.
	 */
	private void setAsRingtone(int pos, int listType) {
	    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
                if (item != null) {
                    if (item.liveInfo.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(listType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && listType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.mivorio.dev638744.app785905.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.mivorio.dev638744.app785905.SetRingtoneService.AUDIO_FOLDER", playlist.folderPath);
                        serviceIntent.putExtra("com.mivorio.dev638744.app785905.SetRingtoneService.RINGTONE_TYPE", listType);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
		} else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(listType)), Toast.LENGTH_LONG).show();
        }
	}

    /**
     * Always returns "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to load the saved JSON list, accepting it only if it is no older than
     * freshnessMS.
     */
    private void loadPlaylist(long freshnessMS) {
		Intent intent = new Intent("com.mivorio.dev638744.app785905.Audio302999.PlaylistManager.action.LOAD", null, this, Audio302999_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.FILENAME", "Audio302999_playlist.json");
        intent.putExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.MAX_AGE_MILLISECS", freshnessMS);
		startService(intent);
	}

	/**
	 * The manager saves the static current playlist, so it is set before the save intent goes out.
	 */
	private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev638744.app785905.Audio302999.PlaylistManager.action.SAVE", null, this, Audio302999_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.FILENAME", "Audio302999_playlist.json");
		Audio302999_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
    }

    /**
     * Creates the adapter on first use or gives the existing one the current list, restores the
     * saved scroll position, and carries out a pending refresh once the service is known.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio302999));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // The position saved by savePosition; 0 on first run.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (needsRefresh && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                boolean playlistMatch = playlist.isSamePlaylist(servicePlaylist);
                // Java binds && tighter than ||, so this reads isStopped() || (isPaused() &&
                // !playlistMatch).
                if (audioService.isStopped() || audioService.isPaused() && !playlistMatch) {
                    playTrackAt(0);
                }

                needsRefresh = false;
            }
        }
    }

    /**
     * Stores the first fully visible row, the playback state and the current track under this
     * activity's private preferences; commit writes synchronously.
     */
    private void savePosition() {
        //Save list position
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, so 0 is stored instead.
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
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
	 * With no menu item yet, the request is recorded in startProgressWhenReady for
	 * onCreateOptionsMenu to replay.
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
	 * Builds the share text: title, then artist, album and year in parentheses, then the URL if
	 * allowed; for example title "Song", artist "Ann" and album "Live" give "Song (Ann, Live)". An
	 * empty title falls back to the URL, and the result is always wrapped in listening_to.
	 */
	private String getNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			text = item.title;
			if (text != null && text.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				if (item.shouldShareUrl()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.url;
				}
			} else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					text = item.url;
				} else {
					text = "";
				}
			}
		}
		text = getString(R.string.listening_to, text);
		return text;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * A textColor of -1 reads the foreground color from the toolbar theme; otherwise the given
	 * color is used. Shuffle and repeat start in the inactive color, and the indicator methods
	 * recolor them per mode.
	 */
	private void applyColorTheme(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.textColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.textColor = textColor;
        }
        inactiveColor = this.textColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.textColor);
        }
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.textColor);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.textColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.textColor);
        }
	}

	/**
	 * Item whose track info is being fetched; it is parceled into saved state so a rotation during
	 * the fetch restarts it.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running fetch task, kept so it can be cancelled from the progress dialog,
	 * stopMetadataLoading or onDestroy.
	 */
	TrackInfoTask trackInfoTaskRef;

	/**
	 * The track info is new, so its dialog opens scrolled to the top.
	 */
	static void resetTrackInfoState(Audio302999 activity) {
		activity.trackInfoScrollY = 0;
	}

	/**
	 * Nothing to do here: onPrepareDialog fills the track info view when the dialog is shown.
	 */
	static void refreshTrackInfoView(Audio302999 activity) {
	}

	/**
	 * Cancels any running fetch and clears the item, leaving the activity ready for a new request.
	 */
	static void stopMetadataLoading(Audio302999 activity) {
		if (activity.trackInfoTaskRef != null) {
			activity.trackInfoTaskRef.cancel(true);
		}
		activity.trackInfoTaskRef = null;
		activity.pendingTrackItem = null;
	}

	/**
	 * Clears the fetch references at once, then on the main thread replaces the progress dialog
	 * with the info dialog filled from the item and any stream metadata.
	 */
	void showTrackInfo(final AudioItem trackInfoItem, final StreamMetadata streamMetadata) {
		trackInfoTaskRef = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// StreamMetadata.empty() is compared by identity, so only that object counts
					// as no metadata.
					if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
						final String separator = System.getProperty("line.separator");
						// Non-empty display text is appended below the title after a blank line.
						if (streamMetadata.getDisplayText().length() > 0) {
							trackInfoTitle = trackInfoItem.title + separator + separator
									+ streamMetadata.getDisplayText();
						} else {
							trackInfoTitle = trackInfoItem.title;
						}
						// Builds one line per stat: online or offline from status, then current
						// and unique listeners, peak, maximum and bitrate.
						trackInfoShoutcast =
								(streamMetadata.status != 0
										? getString(R.string.metadata_status_online)
										: getString(R.string.metadata_status_offline))
										+ separator + getString(R.string.metadata_current_listeners,
									streamMetadata.currentListeners,
									streamMetadata.uniqueListeners) + separator
										+ getString(R.string.metadata_peak_listeners,
									streamMetadata.peakListeners) + separator
										+ getString(R.string.metadata_max_listeners,
									streamMetadata.maxListeners) + separator
										+ getString(R.string.metadata_bitrate,
									streamMetadata.bitrate);
					} else {
						trackInfoTitle = trackInfoItem.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are cleared, so onPrepareDialog hides those rows for
					// this dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackInfoItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isDifferentFromLastBad(trackInfoItem.url);
				}
			});
		}
	}

	/**
	 * Volatile so a value written on one thread is seen by others; it is saved and restored under
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * A null URL is never treated as different, so the live fetch is skipped for it.
	 */
	private boolean isDifferentFromLastBad(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Background pass over the playlist that clears cached flags for missing files, queues
	 * downloads, and sets each item's cache state from the player state; owner must be set before
	 * execute.
	 */
	final class CacheUpdateTask extends AsyncTask {
		Audio302999 owner;

		@Override
		protected Object doInBackground(Object... params) {
			boolean changed;
			// Without a playlist or a bound cache service there is nothing to check, so the task
			// reports no change.
			if (owner.playlist != null && owner.cacheService != null) {
				boolean storageAvailable = CacheConditions.isStorageAvailable();
				boolean canDownload = CacheConditions.canDownload();
				if (owner.audioService != null) {
					// When the service is playing some other list, AudioItem.empty() stands in for
					// the playing item, so no item here counts as now playing.
					boolean playingThisList = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem nowPlayingItem =
							playingThisList ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = owner.playlist.size();
					changed = false;
					// The loop checks isCancelled each step, so onStop's cancel ends it early.
					for (int i = 0; i < itemCount && !isCancelled(); ++i) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String itemUrl = item.url;
							boolean isItemNowPlaying = item.matches(nowPlayingItem);
							if (owner.cacheService.hasItem(itemUrl)) {
								// A pinned cached item is evicted, unless storage is available
								// and its file exists on disk.
								CacheItem cacheItem = owner.cacheService.getItem(itemUrl);
								/*-- Evict pinned items unless available storage has the file --*/
								if (cacheItem.cached && !(storageAvailable && owner.hasCachedFile(itemUrl))) {
									owner.cacheService.setCached(itemUrl, false);
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// When downloads are possible, a queued item is downloaded without
								// autoplay, provided it is cacheable and not live.
								if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
									/*-- Schedule downloads for items that have been enqueued --*/
									if (item.isDownloadable() && !item.liveInfo.isLive()) {
										owner.cacheService.download(item.url, false, false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!playingThisList || !isItemNowPlaying)) {
									/*-- Set item to stopped if it is no longer the one playing --*/
									owner.cacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The playing item's state follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; a stopped service leaves it as
							// set above.
							if (playingThisList && isItemNowPlaying) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setStatus(itemUrl, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										owner.cacheService.setStatus(itemUrl, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (owner.audioService.isPaused()) {
									owner.cacheService.setStatus(itemUrl, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else /*-- audioService */{
					/*-- Audio service not (yet) available to get state from --*/
					int itemCount = owner.playlist.size();
					changed = false;
					for (int i = 0; i < itemCount && !isCancelled(); ++i) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String itemUrl = item.url;
							if (owner.cacheService.hasItem(itemUrl)
									&& owner.cacheService.getItem(itemUrl).cached
									&& !(storageAvailable && owner.hasCachedFile(itemUrl))) {
								owner.cacheService.setCached(itemUrl, false);
								changed = true;
							}
						}
					}
				}
			} else {
				changed = false;
			}
			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Object result) {
			// The list is redrawn only if something changed and the task was not cancelled.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Applies the mode to the service and the local list, updates the indicator, stores it under
	 * REPEAT_MODE, and shows the message when one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
		if (playlist != null) {
            playlist.repeatMode = repeatMode;
		}
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev638744.app785905.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reusing one toast lets quick repeated taps replace the text rather than stack toasts.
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
     * Both buttons call doAction, so listeners switch on which to tell OK from Cancel.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener doAction, DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, doAction)
                .setNegativeButton(android.R.string.cancel, doAction)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Stores the pending action, then asks the user to open the system write-settings screen for
     * this package; request code 50 is matched in onActivityResult.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev638744.app785905"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Back from the write-settings screen: with access granted, the pending action continues into
     * the storage permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    startSaveWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are list types, so a granted storage permission sets the matching sound
     * for pendingItemIndex; the pending state is cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Checks storage permission: without it, a rationale dialog or a direct request is shown with
     * the list type as request code, and onRequestPermissionsResult finishes the job; with it, the
     * sound is set at once.
     */
    private void startSaveWithPermission(int listType, final int itemIndex) {
        pendingRequestCode = listType;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio302999.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, listType);
            }
        } else {
            switch (listType) {
                case 1:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * OFF and the default use the plain icon in the inactive color; ONE_TRACK uses the repeat-one
     * icon and ALL_TRACKS the plain icon, both in the active text color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    /*-- Set inactive color as default --*/
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the local list and the service list, reshuffling when turning shuffle on;
     * the service list is only reshuffled if its order differs from the local list.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Stored under PLAYLIST_MODE in the same preferences file that getShuffleMode reads.
        final SharedPreferences shared = getSharedPreferences("com.mivorio.dev638744.app785905.AudioActivity", Context.MODE_PRIVATE);
        if (shared != null) {
            final SharedPreferences.Editor editor = shared.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads the stored mode, defaulting to SEQUENTIAL; the playlist and service fallbacks apply
     * only when no preferences object is returned. valueOf throws if the stored name matches no
     * constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences shared = getSharedPreferences("com.mivorio.dev638744.app785905.AudioActivity", Context.MODE_PRIVATE);
        if (shared != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(shared.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Same lookup as getShuffleMode for REPEAT_MODE, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences shared = getSharedPreferences("com.mivorio.dev638744.app785905.AudioActivity", Context.MODE_PRIVATE);
        if (shared != null) {
            repeatMode = Playlist.RepeatMode.valueOf(shared.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * SHUFFLE keeps the current drawable and only tints it with the active text color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffle.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    /*-- Set inactive color as default --*/
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

	/**
	 * Stores the text in statusText even when no title view exists, so it is still saved.
	 */
	private void setTrackTitle(String title) {
        statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

    /**
     * Sets the list's current index, and if the adapter has an item there and a service exists,
     * hands the list to the service and starts playback at that index; it binds again if no bind
     * is in place.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
			audioItem = adapter.getItem(index);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
				audioService.setAutoPlay(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev638744.app785905.extra.TRACK_INDEX", index);
                startService(serviceIntent);
                // Cleared so updateSeekBar refreshes the title from the new track.
                titleView = null;
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Play and pause swap visibility; the playing state counts only while the service holds this
     * list.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
	}

	/**
	 * Looks the seek bar up on every call and, when the service holds this list, sets its range,
	 * position and times, attaches a seek listener, and starts the once-a-second updater while
	 * playing.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// The bar's range is the track duration, in the same unit as the positions the
					// service returns.
					seekBar.setMax(audioService.getDuration());
					if (titleView == null) {
						setTrackTitle(audioService.getTrackTitle());
					}
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormat.formatTime(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormat.formatTime(duration));
					} else {
						setTotalTime("0:00");
					}
					// Posting while another updater is queued adds a second callback chain.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags seek the service, and only while it holds this list.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isCurrentPlaylistPlaying()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormat.formatTime(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

    /**
     * Gives the manager a new empty list under the shared key and the four resource array ids,
     * asks it to save after expanding, and shows the refresh spinner.
     */
    private void expandPlaylist() {
        Intent expandIntent =
                new Intent("com.mivorio.dev638744.app785905.Audio302999.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio302999_PlaylistManager.class);
        Playlist.Builder expanderBuilder = new Playlist.Builder(this);
        expanderBuilder.playlistKey = "Audio302999/playlist_785905_638744_302999";
        expanderBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
        expanderBuilder.shuffleMode = getShuffleMode();
        expanderBuilder.repeatMode = getRepeatMode();
        expanderBuilder.className = getClass().getName();
        Playlist expander = expanderBuilder.build();
        Audio302999_PlaylistManager.setCurrentPlaylist(expander);
        expandIntent.putExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.FILES_RES_ID", R.array.Audio302999_track_files);
        expandIntent.putExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio302999_track_titles);
        expandIntent.putExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio302999_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio302999_track_types);
        expandIntent.putExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.FILENAME", "Audio302999_playlist.json");
        expandIntent.putExtra("com.mivorio.dev638744.app785905.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

	/**
	 * True whenever the service holds an equivalent list, whether it is playing, paused or
	 * stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/*-- True if the cache service holds a file for the given URL --*/
	private boolean hasCachedFile(String url) {
		return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
	}

    /**
     * Before API 23 there is no write-settings permission to check, so access is assumed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports
     * none.
     */
    private boolean hasPhoneService() {
		final TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
}
