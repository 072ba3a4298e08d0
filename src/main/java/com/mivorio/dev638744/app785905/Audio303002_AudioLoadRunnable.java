/*
 * Runnable that shows dialog 2 with only the item's title and description, blanking the artist,
 * album, year and shoutcast fields. Unlike the info listener, it cancels pending track info before
 * it sets any field.
 */
package com.mivorio.dev638744.app785905;

final class Audio303002_AudioLoadRunnable implements Runnable {
	final AudioItem item;
	
    Audio303002_AudioLoadRunnable(Audio303002 a, AudioItem i) {
		audio = a;
		item = i;
	}

	@Override
    public final void run() {
		audio.removeDialog(3);

		audio.showAlbumArtAsync();
		audio.cancelPendingTrackInfo();
		
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		audio.updateTrackInfoDescription();
		
		audio.showingTrackInfo = true;
		
		audio.showDialog(2);
	}
	
	final Audio303002 audio;
}
