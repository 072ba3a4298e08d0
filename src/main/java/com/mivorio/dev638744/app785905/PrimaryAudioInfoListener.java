/*
 * Receives track info for one audio item and shows it in the owner's track-info dialog. It closes
 * the loading dialog and resets the owner's state. It then takes the title and description from
 * the item, and artist, album and year from the result, or empty strings when the result is null.
 * Finally it refreshes the view, marks the info as shown, stops metadata loading and opens the
 * dialog.
 */
package com.mivorio.dev638744.app785905;

final class PrimaryAudioInfoListener implements AudioInfoCallback {
    final Audio302996 owner;
    final AudioItem audioItem;

    PrimaryAudioInfoListener(Audio302996 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(Audio302996.DIALOG_LOADING_TRACK_INFO);
        Audio302996.resetTrackInfoState(this.owner);
        this.owner.m_trackInfoTitle = this.audioItem.title;
        if( trackInfo!=null ) {
            this.owner.m_trackInfoArtist = trackInfo.artist;
            this.owner.m_trackInfoAlbum = trackInfo.album;
            this.owner.m_trackInfoYear = trackInfo.year;
        } else {
            this.owner.m_trackInfoArtist = "";
            this.owner.m_trackInfoAlbum = "";
            this.owner.m_trackInfoYear = "";
        }
        this.owner.m_trackInfoShoutcast = "";
        this.owner.m_trackInfoDescription = this.audioItem.description;
        Audio302996.refreshTrackInfoView(this.owner);
        this.owner.m_showingTrackInfo = true;
        Audio302996.stopMetadataLoading(this.owner);
        this.owner.showDialog(Audio302996.DIALOG_TRACK_INFO);
    }
}
