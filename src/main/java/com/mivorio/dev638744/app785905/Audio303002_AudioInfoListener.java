/*
 * Callback that fills the track-info fields of Audio303002 from a TrackInfo result and the stored
 * AudioItem, then shows dialog 2 after removing dialog 3. A null TrackInfo gives empty artist,
 * album and year rather than nulls; title and description come from the item either way.
 */
package com.mivorio.dev638744.app785905;

final class Audio303002_AudioInfoListener implements AudioInfoCallback {
	final Audio303002 audio;
	final AudioItem item;
	
	Audio303002_AudioInfoListener(Audio303002 a, AudioItem i) {
		audio = a;
		item = i;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.showAlbumArtAsync();

		audio.trackInfoTitle = item.title;
		
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
    		audio.trackInfoAlbum = trackInfo.album;
    		audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
    		audio.trackInfoAlbum = "";
    		audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		audio.updateTrackInfoDescription();
		
		audio.showingTrackInfo = true;
		
		// Pending track info is cancelled after the fields are set and before dialog 2 opens.
		audio.cancelPendingTrackInfo();
		audio.showDialog(2);
	}
}
