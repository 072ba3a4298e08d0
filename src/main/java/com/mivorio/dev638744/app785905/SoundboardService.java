/*
 * Builds the soundboard's audio service on top of AudioService by supplying its action strings,
 * two fixed mode codes and its handling of audio focus. Focus is a short, duckable gain: below
 * Android O it is asked for by focus type, and from O on through one AudioFocusRequest that is
 * built once and reused. onStartCommand routes each incoming intent by its action to the inherited
 * playback calls. startPlayback seeks a sound that is already playing back to zero before the base
 * class takes over. onPrepared marks playback as playing, updates the notification and starts the
 * player, while the track, pause, progress, release and completion hooks do nothing.
 */
package com.mivorio.dev638744.app785905;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev638744.app785905.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev638744.app785905.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev638744.app785905.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev638744.app785905.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev638744.app785905.soundboard.action.REWIND";
    }

    @Override
    protected final void onTrackChanged(final String track) {}

    @Override
    protected final void onResume() {}

    @Override
    protected final void onPause() {}

    @Override
    protected final void onProgress(
        final String transport,
        final long progress) {}

    @Override
    protected final void onRelease() {}

    @Override
    protected final void onComplete() {
    }

    @Override
    final int getPlayMode() {
        return 1;
    }

    @Override
    final int getPauseMode() {
        return 2;
    }

    /**
     * Built lazily and then kept, so the same request object is passed both when focus is
     * requested and when it is abandoned.
     */
    protected AudioFocusRequest focusRequest = null;
    @Override
    final AudioFocusRequest getFocusRequest() {
        if (focusRequest == null) {
            // setAcceptsDelayedFocusGain(true) requires a listener, which is audioFocusHelper.
            // Because setWillPauseWhenDucked(true) is set, the system does not lower this app's
            // volume itself; it reports the loss to that listener instead.
            focusRequest = (new AudioFocusRequest.Builder(
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                .setAudioAttributes(getAudioAttributes())
                .setAcceptsDelayedFocusGain(true)
                .setWillPauseWhenDucked(true)
                .setOnAudioFocusChangeListener(audioFocusHelper)
                .build());
        }

        return focusRequest;
    }

    @Override
    final void requestFocus() {
        // Older platforms have no AudioFocusRequest, so the focus type is passed directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // audioFocus becomes Focused only when the helper reports success, so a refused
            // request leaves the state unchanged and the next call tries again.
            if (audioFocus != FocusState.Focused) {
                if (audioFocusHelper != null) {
                    if (audioFocusHelper.requestFocus(
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
                        audioFocus = FocusState.Focused;
                    }
                }
            }
        }
        else {
            if (audioFocus != FocusState.Focused) {
                if (audioFocusHelper != null) {
                    if (audioFocusHelper.requestFocus(getFocusRequest())) {
                        audioFocus = FocusState.Focused;
                    }
                }
            }
        }
    }

    @Override
    final void abandonFocus() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Focus is released only if it is held, and NoFocus is set only when the helper
            // reports that the release worked.
            if (audioFocus == FocusState.Focused) {
                if (audioFocusHelper != null) {
                    if (audioFocusHelper.abandonFocus()) {
                        audioFocus = FocusState.NoFocus;
                    }
                }
            }
        }
        else {
            if (audioFocus == FocusState.Focused) {
                if (audioFocusHelper != null) {
                    if (audioFocusHelper.abandonFocus(getFocusRequest())) {
                        audioFocus = FocusState.NoFocus;
                    }
                }
            }
        }
    }

    @Override
    final void startPlayback(final Intent i) {
        // Restart the sound from the beginning when it is already playing
        if (playbackState == PlaybackState.Playing) {
            // The seek to 0 happens only when a player exists and supports SEEK_TO; otherwise the
            // base class starts playback without rewinding.
            if (player != null) {
                if (player.isSupported(
                    PlayerCommands.Command.SEEK_TO)) {
                    player.seekTo(0);
                }
            }
        }

        super.startPlayback(i);
    }

    @Override
    public IBinder onBind(
        final Intent intent) {
        // Binding clients get a binder that wraps this service instance.
        return (new ServiceBinder<>(this));
    }

    @Override
    public void onPrepared(
        final MediaPlayer mp) {
        setPlaybackState(PlaybackState.Playing);

        // The notification shows the track title followed by the "playing" string in parentheses.
        updateNotification(getTrackTitle() + " (" +
            getString(R.string.audio_notification_playing) + ")");

        configureAndStartPlayer();
    }

    @Override
    public int onStartCommand(
        final Intent i,
        int flags,
        int startId) {
        final String action;

        // A null intent is skipped, and any action that matches none of the strings below is
        // ignored.
        if (i != null) {
            action = i.getAction();

            // Calling equals on the literal keeps a null action from throwing. The URL,
            // PAUSE_IF_PLAYING and PLAY_IF_PAUSED actions exist only in this chain and have no
            // getter.
            if ("com.mivorio.dev638744.app785905.soundboard.action.PLAY".equals(action)) {
                startPlayback(i);
            }
            else
            if ("com.mivorio.dev638744.app785905.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            }
            else
            if ("com.mivorio.dev638744.app785905.soundboard.action.SKIP".equals(action)) {
                skip();
            }
            else
            if ("com.mivorio.dev638744.app785905.soundboard.action.STOP".equals(action)) {
                stop();
            }
            else
            if ("com.mivorio.dev638744.app785905.soundboard.action.REWIND".equals(action)) {
                rewind();
            }
            else
            if ("com.mivorio.dev638744.app785905.soundboard.action.URL".equals(action)) {
                playUrl(i);
            }
            else
            if ("com.mivorio.dev638744.app785905.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            }
            else
            if ("com.mivorio.dev638744.app785905.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(i);
            }
        }

        // START_NOT_STICKY: if the process is killed, the service is not recreated until a new
        // start command arrives. The incoming startId is never used.
        return Service.START_NOT_STICKY;
    }
}
