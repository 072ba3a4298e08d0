/*
 * Posted to the owner activity to remove dialog 3 and show a long toast saying track info could
 * not be obtained.
 */
package com.mivorio.dev638744.app785905;

import android.widget.Toast;

final class Audio303003_AudioInfoFailRunnable
		implements Runnable
{
	final Audio303003 owner;

	Audio303003_AudioInfoFailRunnable(Audio303003 audioActivity)
	{
		owner = audioActivity;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
