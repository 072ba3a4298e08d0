/*
 * Plays one track at a time from the playlist object that a screen hands to setPlaylist, taking
 * commands from start intents that onStartCommand matches by action and from bound callers. A
 * track goes through play, prepareAsync, onPrepared and configureAndStartPlayer, which starts the
 * player and a once-a-second position loop. On completion the playlist advances or the service
 * stops. Every state change goes through setPlaybackState, which copies it into the shared
 * playlist and broadcasts it with the current item. Focus is asked for at each start and given up
 * in stop.
 */
package com.mivorio.dev638744.app785905;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the tracks of the playlist that a screen hands it, one at a time, and tells the screens
 * what it does through broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    enum FocusState {
        NoFocus, Focused
    }

    /**
     * Every action and extra name is this prefix plus a suffix, and senders and receivers must use
     * the full string.
     */
    static final String PACKAGE = "com.mivorio.dev638744.app785905.";
    static final String ACTION_PLAY = PACKAGE + "audio.action.PLAY";
    static final String EXTRA_TRACK_INDEX = PACKAGE + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PACKAGE + "extra.PLAYER_TYPE";
    static final String EXTRA_STATE = PACKAGE + "extra.STATE";
    static final String EXTRA_CURRENT_ITEM = PACKAGE + "extra.CURRENT_ITEM";
    static final String EXTRA_SEEK_POSITION = PACKAGE + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PACKAGE + "extra.ERROR_MESSAGE";
    static final String STATE_CHANGED = PACKAGE + "broadcast.STATE_CHANGED";
    static final String POSITION_CHANGED = PACKAGE + "broadcast.POSITION_CHANGED";
    static final String NOW_PLAYING_TEXT_CHANGED = PACKAGE + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String TRACK_CHANGED = PACKAGE + "broadcast.TRACK_CHANGED";
    static final String ERROR = PACKAGE + "broadcast.ERROR";
    private static final String CHANNEL_ID = "playback";
    /**
     * Each startForeground uses this one id, so each update replaces the single notification
     * instead of adding one.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Written in this class only through setPlaybackState, which keeps the playlist's copy and the
     * broadcasts in step.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    FocusState audioFocus = FocusState.NoFocus;
    AudioFocusHelper audioFocusHelper;
    AudioPlayer player;
    /**
     * Set by pause and cleared by resume. AudioFocusHelper reads it so that regained focus does
     * not undo a user's pause.
     */
    boolean pausedByUser;

    /** Where the next track starts, in ms. */
    public int startIndex;
    /** Whether a playlist handed over starts playing by itself; the screens switch it off. */
    private boolean autoPlay;
    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private AudioItem currentItem;
    /**
     * True only between configureAndStartPlayer and releasePlayer. getPosition, getDuration and
     * seekTo check it before they touch the player.
     */
    private boolean prepared;
    private boolean streaming;
    private AudioFocusRequest focusRequest;
    private final Handler handler = new Handler();
    /**
     * The loop reposts itself only while Playing, so a pause ends it, and configureAndStartPlayer
     * starts it again.
     */
    private final Runnable progressUpdate = new Runnable() {
        @Override
        public void run() {
            if (playbackState == PlaybackState.Playing) {
                int position = getPosition();
                sendBroadcast(broadcast(POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
                onProgress(currentItem.url, position);
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocusHelper = new AudioFocusHelper(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch because equals is called on
        // each action string.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            startPlayback(intent);
        } else if (getPauseAction().equals(action)) {
            pause(true);
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            previous();
        } else if (getNextAction().equals(action) || getSkipAction().equals(action)) {
            skip();
        } else if (getRewindAction().equals(action)) {
            rewind();
        }
        // The system does not recreate the service after killing it; it waits for the next start
        // intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // stop releases the player, gives up focus and removes the notification, unless playback
        // is already stopped.
        stop();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return PACKAGE + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PACKAGE + "audio.action.STOP";
    }

    public String getPrevAction() {
        return PACKAGE + "audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return PACKAGE + "audio.action.NEXT";
    }

    public String getSkipAction() {
        return PACKAGE + "audio.action.SKIP";
    }

    public String getRewindAction() {
        return PACKAGE + "audio.action.REWIND";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the screen's playlist itself, so both share one cursor and one state. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // With autoPlay on, handing over a non-empty list starts its current item at once.
        if (autoPlay && playlist != null && playlist.size() > 0) {
            play(playlist.getCurrentItem());
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /** Whether the track comes over the network rather than from a file on the device. */
    public boolean isStreaming() {
        return streaming;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getTrackTitle() {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    /** The position in the track in ms, or -1 when no track is prepared. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The length of the track in ms, or -1 when it is unknown. */
    public int getDuration() {
        // A live stream's player reports no positive length, so -1 comes back and AudioPlayer
        // refuses SEEK_TO.
        return prepared && player.getDuration() > 0 ? player.getDuration() : -1;
    }

    public void seekTo(int msec) {
        if (prepared) {
            player.seekTo(msec);
            // The broadcast carries the requested position, not the one the player reports
            // afterwards.
            sendBroadcast(broadcast(POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, msec));
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            // Copied into the playlist because playlist.next decides the next track.
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * Empty hooks, called from play, resume, pause, the progress loop, releasePlayer and
     * onCompletion.
     */
    protected void onTrackChanged(String track) {
    }

    protected void onResume() {
    }

    protected void onPause() {
    }

    protected void onProgress(String transport, long progress) {
    }

    protected void onRelease() {
    }

    protected void onComplete() {
    }

    int getPlayMode() {
        return 1;
    }

    int getPauseMode() {
        return 2;
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    }

    @TargetApi(26)
    AudioFocusRequest getFocusRequest() {
        // Built once and kept, so abandonFocus passes the same request object that requestFocus
        // used, which abandonAudioFocusRequest needs.
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes()).setOnAudioFocusChangeListener(audioFocusHelper).build();
        }
        return focusRequest;
    }

    void requestFocus() {
        // No request is made when focus is already held. When the system refuses, audioFocus stays
        // NoFocus and the track still starts, at low volume.
        if (audioFocus != FocusState.Focused && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                ? audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN)
                : audioFocusHelper.requestFocus(getFocusRequest()))) {
            audioFocus = FocusState.Focused;
        }
    }

    void abandonFocus() {
        // audioFocus becomes NoFocus only when the system confirms the release.
        if (audioFocus == FocusState.Focused && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                ? audioFocusHelper.abandonFocus() : audioFocusHelper.abandonFocus(getFocusRequest()))) {
            audioFocus = FocusState.NoFocus;
        }
    }

    /**
     * Plays the playlist's track TRACK_INDEX (its current track without one); a paused track asked
     * for again resumes.
     */
    void startPlayback(Intent intent) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // Example: with 3 tracks, a TRACK_INDEX of 7 is not valid and becomes 0, and no extra
        // means the current index.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        // A paused track with the same URL resumes from where it was, rather than being prepared
        // again from the start.
        if (playbackState == PlaybackState.Paused && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            resume();
            return;
        }
        playlist.setCurrentIndex(index);
        play(playlist.getCurrentItem());
    }

    /** Prepares the item's sound; onPrepared starts it. */
    private void play(AudioItem item) {
        // The old player is released first, so only one player exists and its progress loop stops.
        releasePlayer();
        currentItem = item;
        setPlaybackState(PlaybackState.Preparing);
        // The TRACK_CHANGED broadcast goes out before preparing, so screens see the new item while
        // the state is Preparing.
        sendBroadcast(broadcast(TRACK_CHANGED));
        onTrackChanged(item.url);
        player = new AudioPlayer();
        player.setAudioAttributes(getAudioAttributes());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folderPath;
                // Example: folderPath "music" and url "a.mp3" open "music/a.mp3", while a null or
                // empty folder opens "a.mp3".
                AssetFileDescriptor file = getAssets().openFd(folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url);
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                file.close();
                streaming = false;
            } else {
                player.setDataSource(item.url);
                // Any URL starting with "http", https included, counts as streaming, and other
                // paths count as local.
                streaming = item.url.startsWith("http");
            }
            player.prepareAsync();
        } catch (IOException e) {
            // A failed open is handled like a player error: the service stops and an ERROR
            // broadcast goes out.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The state is Playing and the service is in the foreground before the player actually
        // starts.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getTrackTitle());
        configureAndStartPlayer();
    }

    /** Starts the prepared player, at full volume with audio focus and quietly without. */
    void configureAndStartPlayer() {
        prepared = true;
        requestFocus();
        // Without focus the track plays at 0.1 of full volume on both channels.
        float volume = audioFocus == FocusState.Focused ? 1f : 0.1f;
        player.setVolume(volume, volume);
        // startIndex is used once: 30000 seeks to 30 s and then goes back to 0, so the next track
        // starts at its beginning.
        if (startIndex > 0) {
            player.seekTo(startIndex);
            startIndex = 0;
        }
        player.start();
        sendBroadcast(broadcast(NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getTrackTitle()));
        // Removing a pending update first keeps a resume from running two loops.
        handler.removeCallbacks(progressUpdate);
        handler.post(progressUpdate);
    }

    private void resume() {
        pausedByUser = false;
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getTrackTitle());
        configureAndStartPlayer();
        onResume();
    }

    /** Pauses a playing track; byUser tells a pause asked for from one for lost focus. */
    void pause(boolean byUser) {
        // Does nothing unless Playing, so a pause while Preparing is ignored.
        if (playbackState == PlaybackState.Playing) {
            pausedByUser = byUser;
            player.pause();
            setPlaybackState(PlaybackState.Paused);
            // false leaves the notification showing while the service leaves the foreground.
            stopForeground(false);
            onPause();
        }
    }

    void pauseIfPlaying() {
        pause(true);
    }

    /**
     * The intent is ignored; only a Paused state resumes.
     */
    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            resume();
        }
    }

    void stop() {
        // Calling this more than once is harmless: once Stopped, nothing is released or abandoned
        // again.
        if (playbackState != PlaybackState.Stopped) {
            releasePlayer();
            setPlaybackState(PlaybackState.Stopped);
            abandonFocus();
            stopForeground(true);
        }
    }

    void skip() {
        if (playlist != null && playlist.size() > 0) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            play(playlist.getCurrentItem());
        }
    }

    private void previous() {
        if (playlist != null && playlist.size() > 0) {
            playlist.previous();
            play(playlist.getCurrentItem());
        }
    }

    void rewind() {
        seekTo(0);
    }

    /** Plays the next track as the playlist's repeat mode says, or stops at the end of the list. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        onComplete();
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Falls back to "" for the message when no item is set.
        String title = currentItem != null ? currentItem.title : "";
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
        stopForeground(true);
        sendBroadcast(broadcast(ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, title)));
        // Returning true tells MediaPlayer that the error is handled, so onCompletion is not
        // called after it.
        return true;
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            // Screens that share the playlist object read the state from it.
            playlist.playbackState = state;
        }
        // Each broadcast carries the state's name, player type 0 and the current item, which may
        // be null.
        sendBroadcast(broadcast(STATE_CHANGED).putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_PLAYER_TYPE, 0).putExtra(EXTRA_CURRENT_ITEM, currentItem));
    }

    /** Shows the playing track in the ongoing notification. */
    void updateNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not change its importance, so doing it
            // on each update is harmless.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(getString(R.string.app_name))
                .setContentText(text).setOngoing(true).build();
        // Each call moves the service into the foreground again and replaces the same
        // notification.
        startForeground(NOTIFICATION_ID, notification);
    }

    /** Plays the one sound that the intent's data names, outside the playlist. */
    void playUrl(Intent intent) {
        // The title is the last path segment, e.g. ".../ep1.mp3" gives "ep1.mp3". The item is not
        // added to the playlist.
        play(new AudioItem(intent.getDataString(), intent.getData().getLastPathSegment(), "", "file"));
    }

    private void releasePlayer() {
        // The loop is stopped and prepared cleared first, so getPosition never reaches a released
        // player.
        handler.removeCallbacks(progressUpdate);
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
            onRelease();
        }
    }

    private Intent broadcast(String action) {
        // setPackage keeps every broadcast inside this app.
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName());
    }
}
