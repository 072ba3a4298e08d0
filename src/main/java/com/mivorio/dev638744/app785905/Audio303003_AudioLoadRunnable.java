/*
 * Runnable that opens the track-info dialog from the item alone: artist, album, year and shoutcast
 * are left blank. Metadata loading stops before the fields are filled.
 */
package com.mivorio.dev638744.app785905;

final class Audio303003_AudioLoadRunnable
		implements Runnable
{
	final Audio303003 owner;
	final AudioItem item;

	Audio303003_AudioLoadRunnable(Audio303003 audioActivity, AudioItem audioItem)
	{
		owner = audioActivity;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);

		Audio303003.resetTrackInfoState(owner);
		Audio303003.stopMetadataLoading(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio303003.refreshTrackInfoView(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);// Show track info dialog
	}


}
