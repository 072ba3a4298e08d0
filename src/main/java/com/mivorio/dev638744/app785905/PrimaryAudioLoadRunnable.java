/*
 * A fallback that shows the track-info dialog using only what the audio item holds: its title and
 * description, with artist, album, year and shoutcast left empty. Unlike the info listener, it
 * stops metadata loading before filling the fields and needs no fetched result.
 */
package com.mivorio.dev638744.app785905;

final class PrimaryAudioLoadRunnable implements Runnable {
    final Audio302996 owner;
    final AudioItem audioItem;

    PrimaryAudioLoadRunnable(Audio302996 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio302996.DIALOG_LOADING_TRACK_INFO);
        Audio302996.resetTrackInfoState(this.owner);
        Audio302996.stopMetadataLoading(this.owner);
        this.owner.m_trackInfoTitle = this.audioItem.title;
        this.owner.m_trackInfoArtist = "";
        this.owner.m_trackInfoAlbum = "";
        this.owner.m_trackInfoYear = "";
        this.owner.m_trackInfoShoutcast = "";
        this.owner.m_trackInfoDescription = this.audioItem.description;
        Audio302996.refreshTrackInfoView(this.owner);
        this.owner.m_showingTrackInfo = true;
        this.owner.showDialog(Audio302996.DIALOG_TRACK_INFO);
    }
}
