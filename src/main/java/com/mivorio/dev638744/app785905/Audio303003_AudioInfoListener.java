/*
 * Callback that removes dialog 3, fills the owner's track-info fields from the item and the
 * received TrackInfo, refreshes the view, stops metadata loading and shows dialog 2.
 */
package com.mivorio.dev638744.app785905;

final class Audio303003_AudioInfoListener
		implements AudioInfoCallback
{
	final Audio303003 owner;
	final AudioItem item;

	Audio303003_AudioInfoListener(Audio303003 audioActivity, AudioItem audioItem)
	{
		owner = audioActivity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		owner.removeDialog(3);

		Audio303003.resetTrackInfoState(owner);
		owner.trackInfoTitle = item.title;
		// A null TrackInfo leaves the artist, album and year blank, but the dialog still opens
		// with the item's title and description.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio303003.refreshTrackInfoView(owner);
		owner.showingTrackInfo = true;
		Audio303003.stopMetadataLoading(owner);
		owner.showDialog(2);// Show track info dialog
	}


}
