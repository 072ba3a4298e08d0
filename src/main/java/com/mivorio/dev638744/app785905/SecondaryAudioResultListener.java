/*
 * Receives the result of a metadata fetch for the secondary owner: metadata goes to showTrackInfo
 * with this item, and errors are filtered below.
 */
package com.mivorio.dev638744.app785905;

final class SecondaryAudioResultListener implements MetadataFetchTask.Listener {
    final Audio302999 owner;
    final AudioItem audioItem;

    SecondaryAudioResultListener(Audio302999 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata trackMetadata) {
        owner.showTrackInfo(this.audioItem, trackMetadata);
    }

    @Override
    public final void onError(String internetUrl, int error) {
        switch(error) {
            case MetadataFetchTask.ERROR_BAD_PAGE:
            case MetadataFetchTask.ERROR_UNREADABLE:
                // Only bad-page and unreadable errors record the URL as the owner's lastBadHtml;
                // all other codes are ignored.
                owner.lastBadHtml = internetUrl;
            default: break;
        }
    }
}
