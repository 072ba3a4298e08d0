/*
 * On failure to get track info, removes the owner's loading dialog and shows a long toast saying
 * the info is unavailable.
 */
package com.mivorio.dev638744.app785905;

import android.widget.Toast;

final class PrimaryAudioInfoFailRunnable implements Runnable {
    private final Audio302996 owner;

    PrimaryAudioInfoFailRunnable(Audio302996 owner)  {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio302996.DIALOG_LOADING_TRACK_INFO);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
