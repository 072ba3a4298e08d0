/*
 * On failure to get track info for the secondary owner, removes dialog 3 and shows a long toast
 * saying the info could not be got.
 */
package com.mivorio.dev638744.app785905;

import android.widget.Toast;

final class SecondaryAudioInfoFailRunnable implements Runnable {
    private final Audio302999 owner;

    SecondaryAudioInfoFailRunnable(Audio302999 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
