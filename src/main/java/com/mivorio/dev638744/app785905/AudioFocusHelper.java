/*
 * Wraps the system AudioManager for AudioService: the service asks for and abandons focus through
 * it and records the result in its audioFocus field. The system calls onAudioFocusChange here,
 * which writes the service's audioFocus and playback state directly.
 */
package com.mivorio.dev638744.app785905;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/** Asks for and gives up audio focus for the service, and pauses or resumes it as focus changes. */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private final AudioService service;
    private final AudioManager audioManager;

    AudioFocusHelper(AudioService service) {
        this.service = service;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * The call from before API 26, which asks for focus on the music stream.
     */
    boolean requestFocus(int durationHint) {
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * The same request object must later go to abandonFocus(AudioFocusRequest), which is why
     * AudioService builds it once.
     */
    @TargetApi(26)
    boolean requestFocus(AudioFocusRequest request) {
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @TargetApi(26)
    boolean abandonFocus(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // On a gain, playback resumes only when the pause was not asked for by the user, so a
        // user's pause stays in place.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            service.audioFocus = AudioService.FocusState.Focused;
            if (!service.pausedByUser) {
                service.playIfPaused(null);
            }
        } else if (service.playbackState == AudioService.PlaybackState.Playing) {
            service.audioFocus = AudioService.FocusState.NoFocus;
            service.pause(false);
        }
    }
}
