/*
 * Receives track info for one audio item and shows it on the secondary owner. It removes dialog 3
 * and resets the owner's state. It then takes the title and description from the item, and artist,
 * album and year from the result, or empty strings when the result is null. Finally it refreshes
 * the view, marks the info as shown, stops metadata loading and shows dialog 2.
 */
package com.mivorio.dev638744.app785905;

final class SecondaryAudioInfoListener implements AudioInfoCallback {
    final Audio302999 owner;
    final AudioItem audioItem;

    SecondaryAudioInfoListener(Audio302999 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio302999.resetTrackInfoState(this.owner);
        this.owner.trackInfoTitle = this.audioItem.title;
        if( trackInfo!=null ) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.audioItem.description;
        Audio302999.refreshTrackInfoView(this.owner);
        this.owner.showingTrackInfo = true;
        Audio302999.stopMetadataLoading(this.owner);
        this.owner.showDialog(2);
    }
}
