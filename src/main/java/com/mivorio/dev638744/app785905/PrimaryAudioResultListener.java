/*
 * Receives the result of a metadata fetch for one audio item: metadata goes to the owner's
 * showTrackInfo, and errors are filtered below.
 */
package com.mivorio.dev638744.app785905;

final class PrimaryAudioResultListener implements MetadataFetchTask.Listener {
    final Audio302996 owner;
    final AudioItem audioItem;

    PrimaryAudioResultListener(Audio302996 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata trackMetadata) {
        owner.showTrackInfo(audioItem, trackMetadata);
    }

    @Override
    public final void onError(String internetUrl, int error) {
        switch(error) {
            case MetadataFetchTask.ERROR_BAD_PAGE:
            case MetadataFetchTask.ERROR_UNREADABLE:
                // Only bad-page and unreadable errors record the URL on the owner; the
                // fall-through into default does nothing more, and other codes are ignored.
                owner.m_lastBadHtml = internetUrl;
            default: break;
        }
    }
}
