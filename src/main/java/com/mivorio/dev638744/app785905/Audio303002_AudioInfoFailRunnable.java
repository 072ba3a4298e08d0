/*
 * Runnable that removes dialog 3 on the Audio303002 instance and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev638744.app785905;

import android.widget.Toast;

final class Audio303002_AudioInfoFailRunnable implements Runnable {
	Audio303002_AudioInfoFailRunnable(Audio303002 a) {
		audio = a;
	}

	@Override
    public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Audio303002 audio;
}
